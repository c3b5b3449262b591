package actionmode;

/**
 * Marks AppHelper in its action-mode callback role (appcompat's ActionModeCallbackWrapperV9);
 * AppHelper declares onPrepareActionMode and onDestroyActionMode itself.
 */
public interface ActionModeCallback
{
}
