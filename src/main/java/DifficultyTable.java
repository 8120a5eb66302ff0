/**
 * The tuning tables of the level logic. The purchases (HauntedGameCanvas.unlockFeature) replace
 * bankIncome and cooldownTimes; a bought extra is in force from the start too.
 */
public final class DifficultyTable {
    /** Gold a bank pays each time, by mode (0 to 2); double money doubles it. */
    public static int[] bankIncome = HauntedGameCanvas.purchase3 ? new int[] {60, 40, 20} : new int[] {30, 20, 10};
    public static String[] bankIncomeLabels = HauntedGameCanvas.purchase3 ? new String[] {"+60", "+40", "+20"} : new String[] {"+30", "+20", "+10"};
    /** Build cooldown in ms of each unit type; quick restore makes them all 1. */
    public static int[] cooldownTimes = HauntedGameCanvas.purchase8 ? new int[] {1, 1, 1, 1, 1, 1, 1, 1}
            : new int[] {5000, 8000, 12000, 3000, 10000, 4000, 8000, 15000};
    /**
     * The unit type (menu icon slot) each level unlocks, -1 for none; every group of ten repeats
     * them, so a group played first still opens them all. Type 3 is open from the start.
     */
    public static byte[] unlockSlots = {
        -1, 0, 5, -1, 4, 2, 1, 7, -1, 6,
        -1, 0, 5, -1, 4, 2, 1, 7, -1, 6,
        -1, 0, 5, -1, 4, 2, 1, 7, -1, 6,
        -1, 0, 5, -1, 4, 2, 1, 7, -1, 6
    };
}
