package fontstyle;

/**
 * The style extractor that androidx.core's TypefaceCompatBaseImpl.findBestFont builds (a private
 * lambda there). FontCompatBase.findBestFont creates one and reads the weight and italic flag itself.
 */
public final class FontStyleReader {
    public final int kind;
    public final boolean flag;

    public FontStyleReader(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
