/*
 * Declares what the menus may ask of the game screen: moving between scenes and saving, prices and
 * upgrade levels, sides and selections, owned weapons, bonus slots, two grids of cell states,
 * achievements, the mission, stages and tasks, and starting or entering a battle.
 */
package st.scene;

// The game screen as the menus (SceneMain, MenuScreen) see it; GameScreen implements it
public interface SceneHost
{
    // Percent added to the base price by each upgrade level (GameScreen.getItemPrice sums the first `level`)
    int[] upgradeRates = { 20, 25, 30, 35, 40, 50, 60, 70, 80, 100 };

    /**
     * Codes match GameScreen.sceneId; the tests reach the title with 0, the boss showcase with 8
     * and the in-battle hub with 105.
     */
    void gotoScene(int sceneCode);

    void saveData();

    boolean allStagesCleared();

    void countClear(int amount);

    /**
     * With the first `level` rates summed, level 3 adds 20 + 25 + 30 = 75 percent to the base
     * price.
     */
    int getItemPrice(int kind);

    /**
     * upgradeRates has ten entries, so the sum covers at most ten levels.
     */
    int getMaxUpgradeLevel(int kind);

    int getPlayerSide();

    void setSelectedSide(int side);

    boolean isStageUnlocked(int index);

    int getScore();

    void setScore(int value);

    int getSelection(int index);

    void setSelection(int index, int value);

    String getName(int index);

    boolean isWeaponOwned(int row, int col);

    void markWeaponOwned(int row, int col, boolean flag);

    int getBonusCost(int kind);

    int getBonusSlotsFor(int index);

    int getBonusSlot(int index);

    void setBonusSlot(int index, int value);

    byte getCellState(int row, int col);

    byte getAltCellState(int row, int col);

    void setCellState(int row, int col, byte value);

    void setAltCellState(int row, int col, byte value);

    int getUpgradeLevel(int index);

    void setUpgradeLevel(int index, int value);

    Achievement[] getAchievements();

    int[] getUnlockedIds();

    boolean unlockAchievements();

    String formatProgress(int condType);

    Mission getMission();

    void upgradeMission();

    Medal[] getStages();

    int getStageIndex();

    void enterBattle();

    void prepareBattle();

    void loadLevelSprites();

    void startLevel();

    Task[] getTasks();

    void renderBattle();

    void startLevelAt(int value);

    void startBattleRound(int x, int y, int side, int level, boolean strong, boolean fast, int weapon);

    void gotoMainMenu();

    void continueFromStory();

    void showActivateHint();

    boolean isFeatureAvailable(int feature);

    void onCommitPressed();

    void onCommitReleased();
}
