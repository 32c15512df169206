package dialog;

/**
 * What holds a dialog fragment: handed to BaseFragment's attach hooks.
 */
public interface FragmentHost {
}
