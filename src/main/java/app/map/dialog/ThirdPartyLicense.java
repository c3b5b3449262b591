package app.map.dialog;

/**
 * One entry of the third-party licence list: the library name, its copyright line, its web
 * address, the licence type and the name of the raw resource holding the licence text.
 */
public final class ThirdPartyLicense {
    public final String name;
    public final String copyright;
    public final String url;
    public final String type;
    public final String resource;

    public ThirdPartyLicense(String name, String copyright, String url, String type, String resource) {
        this.name = name;
        this.copyright = copyright;
        this.url = url;
        this.type = type;
        this.resource = resource;
    }
}
