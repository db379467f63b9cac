/*
 * Holds a single compiled resource id as a public integer constant.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int resourceId = 2131558429;
}
