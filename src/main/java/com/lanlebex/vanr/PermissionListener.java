/*
 * Callback contract for permission results: granted with its source, denied, or denied
 * permanently.
 */
package com.lanlebex.vanr;

public interface PermissionListener {
	public void permissionGranted(String permission, String from);
	public void permissionDenied(String permission);
	public void permissionForeverDenied(String permission);
}
