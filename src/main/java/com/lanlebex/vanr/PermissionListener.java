package com.lanlebex.vanr;

/**
 * Callbacks for the outcome of a runtime permission request.
 */
public interface PermissionListener {
	public void permissionGranted(String permissionurl, String from);
	public void permissionDenied(String permissionurl);
	public void permissionForeverDenied(String permissionurl);
}
