package bratania.android.fad7;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bratania.android.gi3.Gi3;
import bratania.android.underdogs.CallSuper;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * The base fragment. It keeps a settings bundle while its screen lives, sends messages to its
 * {@link MessengerProvider}s, receives the {@link Gi3} broadcasts that {@link #shouldUseGi3()}
 * asks for, and shown as a dialog it is an alert dialog with a title, an icon, a message, buttons
 * and single- or multi-choice items, all kept in its arguments.
 * <p>Its arguments bundle exists from construction on, so setters can be chained on a new
 * instance.</p>
 */
public class Fad7 extends DialogFragment {

    /**
     * Prefix of every key this class puts in a bundle, so its keys cannot clash with keys of
     * subclasses or callers in the same bundle; also the log tag.
     */
    private static final String ID = "fa951140-ccbb-4347-9edb-eb7ceb22469c";

    /**
     * {@link Message#what} of the message sent when the positive button is clicked.
     */
    public static final int MSG_POSITIVE_BUTTON = -3;

    /**
     * {@link Message#what} of the message sent when the negative button is clicked.
     */
    public static final int MSG_NEGATIVE_BUTTON = -2;

    /**
     * Argument keys. Arguments go into the saved state, so these values survive re-creation.
     */
    private static final String EXTRA_TASK_ID = ID + ".TASK_ID";
    private static final String EXTRA_HAS_MESSENGER_PROVIDERS = ID + ".HAS_MESSENGER_PROVIDERS";
    private static final String EXTRA_TITLE = ID + ".TITLE";
    private static final String EXTRA_ICON = ID + ".ICON";
    private static final String EXTRA_MESSAGE = ID + ".MESSAGE";
    private static final String EXTRA_POSITIVE_BUTTON = ID + ".POSITIVE_BUTTON";
    private static final String EXTRA_NEGATIVE_BUTTON = ID + ".NEGATIVE_BUTTON";
    private static final String EXTRA_SINGLE_CHOICE_ITEMS = ID + ".SINGLE_CHOICE_ITEMS";
    private static final String EXTRA_MULTI_CHOICE_ITEMS = ID + ".MULTI_CHOICE_ITEMS";

    /**
     * The index of the checked single-choice item, -1 for none, kept up to date while the dialog
     * shows.
     */
    @Param(type = Param.Type.IN_OUT, dataTypes = int.class)
    private static final String EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM = ID + ".SINGLE_CHOICE_ITEMS_CHECKED_ITEM";

    /**
     * Which multi-choice items are checked, kept up to date while the dialog shows.
     */
    @Param(type = Param.Type.IN_OUT, dataTypes = boolean[].class)
    private static final String EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS = ID + ".MULTI_CHOICE_ITEMS_CHECKED_ITEMS";

    /**
     * Key of the settings in the saved state, read back in onCreate after the process was killed.
     */
    private static final String STATE_SETTINGS = ID + ".SETTINGS";

    /**
     * The settings of the fragments that live, by settings id, kept over their re-creation.
     */
    private static final Map<Object, Bundle> SETTINGS = new HashMap<>();

    /**
     * Kept only in memory. The arguments record just that providers were given, so after
     * re-creation getMessengerProviders rebuilds this list from the host.
     */
    private final List<MessengerProvider<Fad7>> messengerProviders = new ArrayList<>();
    private DialogInterface.OnClickListener singleChoiceItemsListener;
    private DialogInterface.OnMultiChoiceClickListener multiChoiceItemsListener;
    private LayoutInflater alertDialogLayoutInflater;
    private BroadcastReceiver gi3Receiver;

    public Fad7() {
        // The arguments are made here, before the fragment can be added, so every setter can write
        // to them at once.
        setArguments(new Bundle());
    }

    /**
     * Makes a fragment (usually shown as a dialog) whose messages go to the given host.
     *
     * @param host an activity or a fragment that is a {@code MessengerProvider<Fad7>}. A fragment
     *             host becomes the target fragment, so show this one in the host's fragment
     *             manager.
     */
    @SuppressWarnings("unchecked")
    public Fad7(int taskId, @NonNull Object host) {
        // Must run first, since setTaskId needs the arguments it makes.
        this();
        setTaskId(taskId);
        // A host that is not a MessengerProvider throws a ClassCastException here.
        addMessengerProviders((MessengerProvider<Fad7>) host);
        // The target fragment is the first host looked up when the providers are rebuilt after
        // re-creation.
        if (host instanceof Fragment) setTargetFragment((Fragment) host, 0);
    }

    //******************************************************************************************************************
    // SETTINGS, MESSAGES
    //******************************************************************************************************************

    /**
     * @return the settings of this fragment: a bundle kept by {@link #getSettingsId()} until the
     * fragment is destroyed other than for a configuration change, and in its saved state.
     */
    @NonNull
    public Bundle getSettings() {
        final Object settingsId = getSettingsId();
        Bundle result = SETTINGS.get(settingsId);
        // Made on first use. After onDestroy removes it, a later call starts again with an empty
        // bundle.
        if (result == null) SETTINGS.put(settingsId, result = new Bundle());
        return result;
    }

    /**
     * @return the id of the settings: fragments with the same id share their settings. The
     * default is the class name.
     */
    @NonNull
    protected Object getSettingsId() {
        return getClass().getName();
    }

    /**
     * Sets the task id that goes with every message of this fragment, by which a messenger tells
     * its senders apart.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setTaskId(int taskId) {
        // A fragment whose task id is never set sends 0.
        getArguments().putInt(EXTRA_TASK_ID, taskId);
        return (T) this;
    }

    /**
     * Adds providers of the messengers that receive the messages of this fragment. When the
     * fragment is recreated, its target fragment, parent fragment or activity, the first that is a
     * {@code MessengerProvider}, takes their place.
     */
    @NonNull
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public final <T extends Fad7> T addMessengerProviders(@NonNull MessengerProvider<Fad7>... providers) {
        // A provider added twice gets each message twice. The flag is set even when no provider is
        // given, so the host lookup then applies.
        Collections.addAll(messengerProviders, providers);
        getArguments().putBoolean(EXTRA_HAS_MESSENGER_PROVIDERS, true);
        return (T) this;
    }

    /**
     * @return a copy of the message kept in the arguments under the given key, or {@code null}.
     */
    @Nullable
    public Message cloneMessage(@NonNull String argKey) {
        final Message msg = getArguments().getParcelable(argKey);
        // A copy, so the stored message keeps its fields for later sends.
        return msg == null ? null : Message.obtain(msg);
    }

    /**
     * Sends a copy of the message kept in the arguments under the given key, with the given
     * {@link Message#arg1}. Nothing is sent when there is no such message.
     */
    public void sendMsg(@NonNull String argKey, int arg1) {
        final Message msg = cloneMessage(argKey);
        if (msg == null) return;
        msg.arg1 = arg1;
        sendMsg(msg);
    }

    /**
     * Sends a copy of the message to the messenger of each provider, with this fragment in its
     * {@link Message#obj} and the task id in its {@link Message#arg2} (see {@link Fad7Handler}).
     */
    public void sendMsg(@NonNull Message msg) {
        for (MessengerProvider<Fad7> provider : getMessengerProviders()) {
            final Messenger messenger = provider.getMessenger(this);
            if (messenger == null) continue;
            // Each provider gets its own copy, since one Message cannot be queued twice. The obj
            // is this fragment, so the messenger must live in this process.
            final Message copy = Message.obtain(msg);
            copy.obj = this;
            copy.arg2 = getArguments().getInt(EXTRA_TASK_ID);
            try {
                messenger.send(copy);
            } catch (RemoteException e) {
                // A failed send is only logged; the other providers still get their copies.
                Log.e(ID, String.valueOf(e), e);
            }
        }
    }

    @NonNull
    @SuppressWarnings("unchecked")
    private List<MessengerProvider<Fad7>> getMessengerProviders() {
        // Rebuilt only when providers were once given. Only the first host that is a
        // MessengerProvider is taken: target, then parent, then activity.
        if (messengerProviders.isEmpty() && getArguments().getBoolean(EXTRA_HAS_MESSENGER_PROVIDERS)) {
            for (Object host : new Object[]{getTargetFragment(), getParentFragment(), getActivity()}) {
                if (host instanceof MessengerProvider) {
                    messengerProviders.add((MessengerProvider<Fad7>) host);
                    break;
                }
            }
        }
        return messengerProviders;
    }

    //******************************************************************************************************************
    // ACTIVITY
    //******************************************************************************************************************

    /**
     * Finishes the activity, if this fragment is attached to one.
     */
    public void finishActivity() {
        final FragmentActivity activity = getActivity();
        if (activity != null) activity.finish();
    }

    /**
     * Finishes the activity with the given result, if this fragment is attached to one.
     */
    public void finishActivity(int resultCode, @Nullable Intent data) {
        final FragmentActivity activity = getActivity();
        // With no activity, no result is set and the finish does nothing.
        if (activity != null) activity.setResult(resultCode, data);
        finishActivity();
    }

    /**
     * Called by {@link ActivityWithFragments#checkIfSubFragmentsHandledBackPressEvent} when the
     * user presses back.
     *
     * @return {@code true} if this fragment handled it.
     */
    public boolean onBackPressed() {
        // False by default, so the press goes on to the next handler.
        return false;
    }

    //******************************************************************************************************************
    // GI3
    //******************************************************************************************************************

    /**
     * @return the filter of the {@link Gi3} broadcasts that this fragment receives from
     * {@link #onCreate(Bundle)} to {@link #onDestroy()}, or {@code null} for none.
     */
    @Nullable
    protected IntentFilter shouldUseGi3() {
        return null;
    }

    /**
     * Receives a {@link Gi3} broadcast matching {@link #shouldUseGi3()}.
     */
    @CallSuper
    protected void onReceiveGi3Broadcast(@NonNull BroadcastReceiver receiver, @NonNull Intent intent,
                                         @Nullable String action, @Nullable Uri data) {
    }

    //******************************************************************************************************************
    // LIFECYCLE
    //******************************************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After the process was killed, the settings come back from the saved state.
        if (savedInstanceState != null && !SETTINGS.containsKey(getSettingsId()))
            SETTINGS.put(getSettingsId(), savedInstanceState.getBundle(STATE_SETTINGS));

        // Asked only once, here, so later changes to the filter are not applied.
        final IntentFilter filter = shouldUseGi3();
        if (filter != null) {
            gi3Receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveGi3Broadcast(this, intent, intent.getAction(), intent.getData());
                }
            };
            // Registered with the context of onCreate and unregistered in onDestroy, so broadcasts
            // reach only a created fragment.
            Gi3.registerReceiver(getContext(), gi3Receiver, filter);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the settings outlive process death. onCreate restores them only when no live entry
        // exists.
        outState.putBundle(STATE_SETTINGS, getSettings());
    }

    @Override
    public void onDestroy() {
        if (gi3Receiver != null) {
            Gi3.unregisterReceiver(getContext(), gi3Receiver);
            // Cleared so a second onDestroy does not unregister again.
            gi3Receiver = null;
        }
        // On a configuration change the entry stays for the new instance with the same settings
        // id. Otherwise it is dropped, also for every other live fragment that shares that id.
        // requireActivity throws when detached.
        if (!requireActivity().isChangingConfigurations()) SETTINGS.remove(getSettingsId());
        super.onDestroy();
    }

    //******************************************************************************************************************
    // DIALOG
    //******************************************************************************************************************

    @NonNull
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setTitle(int resId) {
        // onCreateDialog sets the title only when this key is present, so any id stored here, 0
        // included, is passed to the builder.
        getArguments().putInt(EXTRA_TITLE, resId);
        return (T) this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setIcon(int resId) {
        getArguments().putInt(EXTRA_ICON, resId);
        return (T) this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setMessage(@Nullable CharSequence message) {
        getArguments().putCharSequence(EXTRA_MESSAGE, message);
        return (T) this;
    }

    /**
     * Shows a positive button; a click sends {@link #MSG_POSITIVE_BUTTON}.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setPositiveButton(int textResId) {
        // The button shows only when this key is present.
        getArguments().putInt(EXTRA_POSITIVE_BUTTON, textResId);
        return (T) this;
    }

    /**
     * Shows a negative button; a click sends {@link #MSG_NEGATIVE_BUTTON}.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setNegativeButton(int textResId) {
        getArguments().putInt(EXTRA_NEGATIVE_BUTTON, textResId);
        return (T) this;
    }

    /**
     * Shows single-choice items; the checked one is kept in the arguments.
     *
     * @param checkedItem the index of the checked item, -1 for none.
     * @param listener    also told of each click, while this instance lives (optional).
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setSingleChoiceItems(@NonNull CharSequence[] items, int checkedItem,
                                                   @Nullable DialogInterface.OnClickListener listener) {
        // The items and the checked index are in the arguments and survive re-creation. The
        // listener is a field, so a re-created instance has none.
        getArguments().putCharSequenceArray(EXTRA_SINGLE_CHOICE_ITEMS, items);
        getArguments().putInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, checkedItem);
        singleChoiceItemsListener = listener;
        return (T) this;
    }

    /**
     * Shows multi-choice items; which are checked is kept in the arguments.
     *
     * @param listener also told of each click, while this instance lives (optional).
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setMultiChoiceItems(@NonNull CharSequence[] items, @NonNull boolean[] checkedItems,
                                                  @Nullable DialogInterface.OnMultiChoiceClickListener listener) {
        getArguments().putCharSequenceArray(EXTRA_MULTI_CHOICE_ITEMS, items);
        // This array is the one that onCreateDialog updates in place as items are clicked.
        getArguments().putBooleanArray(EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS, checkedItems);
        multiChoiceItemsListener = listener;
        return (T) this;
    }

    /**
     * Sets whether the dialog can be cancelled (by back or a touch outside).
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setCancellable(boolean cancellable) {
        setCancelable(cancellable);
        return (T) this;
    }

    /**
     * Shows this fragment as a dialog.
     */
    public void show(@NonNull FragmentManager fragmentManager) {
        // Shown with no tag.
        show(fragmentManager, null);
    }

    /**
     * Shown as a dialog, this fragment calls {@link #onCreateView} once with a layout inflater of
     * its own, for the content of the alert dialog, and then {@link #onViewCreated} with the view
     * given. A fragment shown as a dialog makes its view only for that inflater.
     *
     * @return whether the inflater is the one for the content of the alert dialog.
     */
    public boolean isUsedForAlertDialog(@Nullable LayoutInflater inflater) {
        // Null until onCreateDialog runs, so no inflater matches before that.
        return inflater != null && inflater == alertDialogLayoutInflater;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The message is set even when it is null.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage(args.getCharSequence(EXTRA_MESSAGE));
        if (args.containsKey(EXTRA_TITLE)) builder.setTitle(args.getInt(EXTRA_TITLE));
        if (args.containsKey(EXTRA_ICON)) builder.setIcon(args.getInt(EXTRA_ICON));
        // Each click sends a new message with arg1 0.
        if (args.containsKey(EXTRA_POSITIVE_BUTTON))
            builder.setPositiveButton(args.getInt(EXTRA_POSITIVE_BUTTON),
                    (dialog, which) -> sendMsg(Message.obtain(null, MSG_POSITIVE_BUTTON)));
        if (args.containsKey(EXTRA_NEGATIVE_BUTTON))
            builder.setNegativeButton(args.getInt(EXTRA_NEGATIVE_BUTTON),
                    (dialog, which) -> sendMsg(Message.obtain(null, MSG_NEGATIVE_BUTTON)));
        if (args.containsKey(EXTRA_SINGLE_CHOICE_ITEMS)) {
            builder.setSingleChoiceItems(args.getCharSequenceArray(EXTRA_SINGLE_CHOICE_ITEMS),
                    args.getInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM), (dialog, which) -> {
                        // Written back to the arguments, so the checked index survives re-creation
                        // and callers can read it.
                        args.putInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, which);
                        if (singleChoiceItemsListener != null) singleChoiceItemsListener.onClick(dialog, which);
                    });
        }
        if (args.containsKey(EXTRA_MULTI_CHOICE_ITEMS)) {
            // Changed in place, so the arguments follow the clicks without a new put. It needs an
            // entry for each item; a click on an index past its end throws.
            final boolean[] checkedItems = args.getBooleanArray(EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS);
            builder.setMultiChoiceItems(args.getCharSequenceArray(EXTRA_MULTI_CHOICE_ITEMS),
                    checkedItems, (dialog, which, isChecked) -> {
                        checkedItems[which] = isChecked;
                        if (multiChoiceItemsListener != null) multiChoiceItemsListener.onClick(dialog, which, isChecked);
                    });
        }

        // A clone gives an inflater object that isUsedForAlertDialog can tell apart from the one
        // the fragment manager passes. It comes from the builder's context, so it uses the dialog
        // theme.
        alertDialogLayoutInflater = LayoutInflater.from(builder.getContext()).cloneInContext(builder.getContext());
        // No container, since the alert dialog becomes the parent of the view.
        final View view = onCreateView(alertDialogLayoutInflater, null, savedInstanceState);
        if (view != null) {
            builder.setView(view);
            // Called only when there is a view, as the fragment manager does.
            onViewCreated(view, savedInstanceState);
        }
        return builder.create();
    }

}
