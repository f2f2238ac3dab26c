package sdk;

//广告状态
public enum AdState {
    /**
     * These ints are the values sent back to the script, so changing one changes what the script
     * sees.
     */
    DISMISSED(-2),
    FAIL(-1), //广告失败
    LOAD(10), //广告加载
    LOAD_SUCC(11),//广告加载成功
    CLICKED(12),//广告点击
    SUCC(9999); //广告成功
    private final int value;

    AdState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
