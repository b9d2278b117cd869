package zennetro.gzxzextract.utils

object Constants {
    /**
     * Compression levels as 7-Zip numbers them: 0 only stores, 9 compresses hardest.
     */
    enum class ELevel(val value: Int) {
        kStore(0),
        kFast(3),
        kNormal(5),
        kMaximum(7),
        kUltra(9)
    }
}
