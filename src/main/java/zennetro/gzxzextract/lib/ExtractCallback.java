/*
 * Lists the calls Archive makes while extracting. Archive uses setTotal and setCompleted for byte
 * progress, setOperationResult after each entry, cryptoGetTextPassword when a password is needed,
 * and beforeOpen, openResult, messageError and extractResult around the run; it calls no other
 * method here.
 */
package zennetro.gzxzextract.lib;

/**
 * What Archive reports while extracting, in the shape of a native 7-Zip binding's callback: the
 * open_* hooks belong to opening the archive, the rest to extracting its entries.
 */
public interface ExtractCallback {
    long setTotal(long total);
    long setCompleted(long value);
    long setRatioInfo(long inSize, long outSize);
    long showMessage(String message);
    long setNumFiles(long numFiles);
    void extractResult(long result);
    /**
     * Archive passes the archive's path and treats a null or empty answer as no password.
     */
    String cryptoGetTextPassword(String password);
    String guiGetPassword();
    boolean guiIsPasswordSet();
    void guiSetPassword(String pass);
    long messageError(String message);
    long setCurrentFilePath(String filePath, long numFilesCur);
    /**
     * Archive passes 0, the number of entries done so far and an encryption flag.
     */
    long setOperationResult(int operationResult, long numFilesCur, boolean encrypted);
    long setPassword(String password);
    void beforeOpen(String name);
    long askOverwrite(String existName, long existTime, long existSize, String newName, long newTime,
                      long newSize, int answer);
    void addErrorMessage(String message);
    long open_GetPasswordIfAny(String password);
    boolean open_WasPasswordAsked();
    void open_ClearPasswordWasAskedFlag();
    long open_CheckBreak();
    long open_SetTotal(long numFiles, long numBytes);
    long open_CryptoGetTextPassword(String password);
    long open_SetCompleted(long numFiles, long numBytes);
    /**
     * Archive calls this only when the file can't be opened, with RESULT_CANT_OPEN.
     */
    void openResult(String name, long result, boolean encrypted);
    long thereAreNoFiles();
    long prepareOperation(String name, boolean isFolder, int askExtractMode, long position);
    long askWrite(String srcPath, int srcIsFolder, long srcTime, long srcSize, String destPathRequest,
                  String destPathResult, int writeAnswer);
}
