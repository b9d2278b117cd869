package zennetro.gzxzextract.lib;

/**
 * A separate type from zennetro.gzxzextract.UpdateCallback with identical methods; an
 * implementation of one cannot be passed as the other.
 */
public interface UpdateCallback {
    void addErrorMessage(String message);
    long checkBreak();
    long getStream(String name, boolean isAnti);
    long openCheckBreak();
    long openSetCompleted(long fileNum, long fileSize);
    long scanProgress(long status, long totalSize, String path);
    long setCompleted(long completed);
    long setNumFiles(long numFiles);
    long setOperationResult(long operationResult);
    long setRatioInfo(long inSize, long outSize);
    long setTotal(long total);
    long startArchive(String name, boolean updating);
}
