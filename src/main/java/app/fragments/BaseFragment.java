package app.fragments;

import bratania.android.fad7.Fad7;
import bratania.android.underdogs.Param;

/**
 * Base class of the app's fragments.
 */
public abstract class BaseFragment extends Fad7 {

    /**
     * The index of the fragment among its parent's tabs.
     */
    @Param(type = Param.Type.INPUT, dataTypes = int.class)
    public static final String EXTRA_INDEX = BaseFragment.class.getName() + ".INDEX";

}
