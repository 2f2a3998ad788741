// Stand-in for pl.tajchert:nammu's PermissionCallback (library not served): told the outcome of Nammu.askForPermission.
package pl.tajchert.nammu;

public interface PermissionCallback {
    void permissionGranted();

    void permissionRefused();
}
