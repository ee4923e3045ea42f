package lib.dorbetia.appsflyer;

public final class R {
    private R() {
    }
}
