package app;

import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

import org.robolectric.util.ReflectionHelpers;

import bratania.android.fad7.Fad7;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The application under Robolectric, which uses it in place of {@link App}: Fresco's native
 * libraries are not loaded on this host, so its image pipeline is one in Java only (images decode
 * where Robolectric's graphics are native).
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        // Put in test mode before super.onCreate(), so that SoLoader is already in that mode when
        // anything the application starts asks it for a library.
        SoLoader.setInTestMode();
        super.onCreate();
        // Buffer memory chunks, the Java transcoder and disabled native code keep the whole
        // pipeline on the Java side.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build());
        // These run in every test's application, since each field cleared below is static and so
        // outlives the application that filled it.
        forgetJobSchedulersOfEarlierApplications();
        forgetLocalBroadcastsOfEarlierApplications();
        forgetSettingsOfEarlierScreens();
    }

    /**
     * Robolectric ends each test's application here.
     */
    @Override
    public void onTerminate() {
        SystemHelper.endProcess();
        super.onTerminate();
    }

    /**
     * LocalBroadcastManager keeps, for the life of the process, its receivers: those of earlier
     * tests' activities, which Robolectric never destroys, would take this test's broadcasts too.
     */
    private static void forgetLocalBroadcastsOfEarlierApplications() {
        // Once nulled, the next getInstance() builds a new manager that holds no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Fad7 keeps the settings of the screens that live: those of earlier tests' screens, which Robolectric never
     * destroys, would be this test's screens' too.
     */
    private static void forgetSettingsOfEarlierScreens() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(Fad7.class, "SETTINGS").clear();
    }

    /**
     * JobIntentService keeps, for the life of the process, the JobScheduler of the application
     * that first enqueued its work; each test has an application of its own.
     */
    private static void forgetJobSchedulersOfEarlierApplications() {
        try {
            // The field is private and static, hence setAccessible and get(null).
            final Field field = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // Unchecked, so that a failed lookup ends the test at its start rather than letting
            // state pass between tests.
            throw new IllegalStateException(e);
        }
    }

}
