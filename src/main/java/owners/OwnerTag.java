package owners;

/**
 * Stands for androidx.activity's FullyDrawnReporterOwner (activity 1.7 and later, not on this class
 * path). FontCompatBase only stores one in a view tag.
 */
public interface OwnerTag {
}
