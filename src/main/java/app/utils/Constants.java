package app.utils;

/**
 * All constants used within the project.
 */
public final class Constants {
    //////////////////////////
    //                      //
    // M E D I A    T Y P E  //
    //                      //
    //////////////////////////
    public static final String MIME_TEXT_PLAIN = "text/plain";

    ////////////////////
    //                //
    // F I L E    E X T//
    //                //
    ////////////////////
    public static final String FILE_EXT_PLS = "pls";
    /**
     * Extensions are stored without a leading dot.
     */
    public static final String FILE_EXT_M3U8 = "m3u8";

    ////////////////////////////
    //                        //
    // M E D I A    F O R M A T//
    //                        //
    ////////////////////////////
    public static final String MEDIA_FORMAT_HLS = "HLS";
    public static final String MEDIA_FORMAT_PLS_MIME_TYPE = "audio/x-scpls";

    ///////////////
    //           //
    // M I S C //
    //           //
    ///////////////
    public static final String PROTOCOL_MMS = "mms";
    /**
     * Charset name usable with String and stream encoding APIs.
     */
    public static final String UTF8 = "UTF-8";
    public static final String URL_GOOGLE_PLAY_STORE_APP = "https://play.google.com/store/apps/details?id=com.internetradio.Bangladesh";

    ////////////////
    //            //
    // N O T I F. //
    //            //
    ////////////////
    public static final int NOTIFICATION_ID_PLAYER = 1;
    /**
     * Each notification id must stay distinct, since posting with an id already shown replaces
     * that notification.
     */
    public static final int NOTIFICATION_ID_CHANNEL_UPDATER = 2;
    public static final int NOTIFICATION_ID_PODCAST_UPDATER = 3;
    public static final int NOTIFICATION_ID_ALARM = 4;
    public static final int NOTIFICATION_ID_JOB_SERVICE = 5;

    private Constants() {}
}// class Constants
