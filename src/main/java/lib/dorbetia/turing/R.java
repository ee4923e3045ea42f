package lib.dorbetia.turing;

public final class R {
    private R() {}
}
