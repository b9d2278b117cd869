package zennetro.gzxzextract;

/**
 * Every method except addErrorMessage returns a long, so an implementation must supply a return
 * value even for pure progress notifications.
 */
public interface UpdateCallback {
    public abstract void addErrorMessage(java.lang.String message);

    public abstract long checkBreak();

    public abstract long getStream(java.lang.String message, boolean b);

    public abstract long openCheckBreak();

    public abstract long openSetCompleted(long fileNum, long fileSize);

    public abstract long scanProgress(long status, long totalSize, java.lang.String path);

    public abstract long setCompleted(long completed);

    public abstract long setNumFiles(long numFiles);

    public abstract long setOperationResult(long operationResult);

    public abstract long setRatioInfo(long inSize, long outSize);

    public abstract long setTotal(long total);

    public abstract long startArchive(java.lang.String name, boolean updating);
}
