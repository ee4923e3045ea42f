package lib.dorbetia.thinking;

public final class R {
    private R() {
    }
}
