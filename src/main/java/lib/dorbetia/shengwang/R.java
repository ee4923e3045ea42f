package lib.dorbetia.shengwang;

public final class R {

    private R() {
    }
}
