package core;

/**
 * A full-span entry of StaggeredGridLayoutManager's span lookup (LazySpanLookup.FullSpanItem,
 * package-private in recyclerview): the adapter position it stands for.
 */
public class FullSpanItem
{
	public int mPosition;
}
