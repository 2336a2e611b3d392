package vallatro.parkdale;

class AndroidStorage {
    static final int TYPE_OWN_STORAGE = 1;
    static final int TYPE_CUSTOM_LOCATION = 2;
    static final int TYPE_MOUNT_POINT = 3;

    String mountPoint;
    long freeSize;
    long totalSize;
    int type;
    String info; // describes storage
    String name; // shown in the spinner where set

    public String toString() {
        if (name != null) {
            return name;
        }
        else if (type == TYPE_OWN_STORAGE) {
            // internal storage
            return "Internal Storage";
        }
        else if (type == TYPE_CUSTOM_LOCATION) {
            // user chosen location
            return "Custom location";
        }
        else {
            // name after the last path segment of the mount point
            String[] mounts = mountPoint.split("/");

            if (mounts.length == 0)
                return "";

            String lastMount = mounts[mounts.length-1];

            if (lastMount.length()>0)
                lastMount = lastMount.substring(0,1).toUpperCase()+lastMount.substring(1);

            return lastMount;
        }
    }
}
