// Stand-in for the grantor library's PermissionListener (runtime-permission helper, not served).
package com.github.dfqin.grantor;

public interface PermissionListener {

	void permissionGranted(String[] permissions);

	void permissionDenied(String[] permissions);
}
