package st.scene;

// The game screen as the menus (SceneMain, MenuScreen) see it; GameScreen implements it
public interface SceneHost
{
    // Percent added to the base price by each upgrade level (GameScreen.getItemPrice sums the first `level`)
    int[] upgradeRates = { 20, 25, 30, 35, 40, 50, 60, 70, 80, 100 };

    void gotoScene(int sceneCode);

    int getSceneId();

    void setKeyLock(boolean flag);

    void drawPanelText(String text);

    void drawRightPanelText(String text);

    void saveData();

    int getRemainingChances();

    boolean allMedalsUnlocked();

    boolean hasEnoughTiers();

    void incrementScore(int amount);

    boolean isActivated();

    boolean isCellMarked(int row, int col);

    void markCell(int row, int col, boolean flag);

    int getBonusCost(int kind);

    int getBonusSlotsFor(int index);

    int getCoins();

    void setCoins(int value);

    int getHealth();

    void setHealth(int value);

    int getItemPrice(int kind);

    int getMaxItems(int kind);

    int getPlayerSide();

    void setSelectedSide(int side);

    boolean isStageUnlocked(int index);

    void setStageUnlocked(int index, boolean flag);

    int getScore();

    void setScore(int value);

    int getStage();

    void addStage(int amount);

    int getSelection(int index);

    void setSelection(int index, int value);

    String getName(int index);

    int getUpgradeLevel(int index);

    int getBonusSlot(int index);

    void setUpgradeLevel(int index, int value);

    void setBonusSlot(int index, int value);

    byte getCellState(int row, int col);

    byte getCellState2(int row, int col);

    void setCellState(int row, int col, byte value);

    void setCellState2(int row, int col, byte value);

    int getSessionCount();

    Achievement[] getAchievements();

    int[] getUnlockedIds();

    int getRewardCase6();

    boolean unlockAchievements();

    String formatProgress(int condType);

    Mission getMission();

    void upgradeMission();

    Medal[] getMedals();

    int getChallengeState();

    void setChallengeState(int value);

    void showSaveFailed();

    void prepareBattle();

    void loadLevelSprites();

    void startLevel();

    Task[] getTasks();

    void renderBattle();

    void startLevelAt(int value);

    void startBattleRound(int x, int y, int side, int level, boolean strong, boolean fast, int weapon);

    int getFrameHeight();

    int getSpread2();

    int sumAttackReward();

    void stopPlayer();

    int getGameMode();

    void gotoMainMenu();

    void continueFromStory();

    boolean isBonusUnlocked(int index);

    void showActivateHint();

    void closeRank();

    boolean isFeatureAvailable(int feature);

    boolean isTrialLocked();

    boolean isMissionBlocked();

    void onCommitPressed();

    void onCommitReleased();
}
