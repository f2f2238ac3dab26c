package stubserver;

/**
 * Stand-in for the activity and ranking server (rank.example, rank-cn.example). Issue 3 fills it.
 */
final class RankStub {
    private RankStub() {
    }

    static void install() {
    }
}
