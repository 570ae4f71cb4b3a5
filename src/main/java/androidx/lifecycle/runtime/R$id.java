/*
 * Declares one constant int identifier, view_tree_lifecycle_owner, for use as a resource ID.
 */
package androidx.lifecycle.runtime;

public final class R$id {
  public static final int view_tree_lifecycle_owner = 2131297003;
}
