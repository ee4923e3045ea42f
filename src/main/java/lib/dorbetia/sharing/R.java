package lib.dorbetia.sharing;

public final class R {
    private R() {
    }
}
