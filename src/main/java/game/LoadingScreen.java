/*
 * Draws the loading scene and a block-wipe transition, and runs loading steps on background
 * threads. show opens the load package. paint draws each loading frame and calls step, which
 * alternates between starting a LoaderTask thread and waiting for threadIdle. All loader state is
 * static, shared through the controller that the constructor sets.
 */
package game;

import app.engine.io.BinLoader;
import app.graphics.ImageUtil;
import app.sound.CanvasState;
import app.sound.LoaderTask;
import game.scene.SceneMain;

// Loading screen and loader thread control
public final class LoadingScreen {
    
    /**
     * Set by the constructor. The static loader methods reach loadStep and gotoScene through it.
     */
    private static GameScreen controller;
    
    // Active resource package
    public static BinLoader resource = null;
    
    // Transition timer
    private int offset = 0;
    
    // State
    private static int loadState = 0;
    
    // Thread
    private static int pendingId= 0;
    private static boolean threadIdle = true;
    private static LoaderTask loaderTask;
    
    public LoadingScreen(GameScreen nowScreen) {
        controller = nowScreen;
        loadState = 0;
    }
    
    // Start loading
    public final void show() {
        switch (GameScreen.sceneId) {
        case 5: // Loading
            ImageUtil.initCache();
            GameScreen.loadStrings();
            GameScreen.loadTexts();
            SceneMain.pickLoadingTip();
            offset = 1;
            try {
                resource = BinLoader.open("load", 5);
            } catch (Exception e) {
            }
            // Starts at -1 because -1 % 2 is -1 in Java, so the first step call starts no thread
            // and just advances progress to 4.
            progress = -1;
            break;
        }
    }
    
    // Draw
    public final void paint() {
        switch (GameScreen.sceneId) {
        case 1: { // Block transition
            CanvasState.beginFrame(0x00FFFFFF);

            CanvasState.graphics.setColor(0x00000000);
            boolean stop = true;
            for (int i = 0; i < 9; ++i) {
                for (int j = 0; j < 11; ++j) {
                    // A cell starts shrinking once offset passes its diagonal index i+j, so the
                    // wipe spreads from the top-left. For cell (0,0) at offset 1, w is 32 and h is
                    // 34 before clamping to the 30 by 32 cell.
                    int w = i + j + 0x1E - offset + 3; // 30
                    int h = i + j + 0x20 - offset + 3; // 32
                    // The last cell (8,10) gets a w of -1 at offset 52, the first frame where no
                    // cell is drawn.
                    if (w < 0 || h < 0) {
                        continue;
                    }
                    w = (w > 0x1E ? 0x1E : w); // 30
                    h = (h > 0x20 ? 0x20 : h); // 32
                    CanvasState.graphics.fillRect(i * 0x1E + ((0x1E - w) >> 1), (j << 5) + ((0x20 - h) >> 1), w, h);
                    stop = false;
                }
            }
            offset++;
            if (stop) {
                controller.gotoScene(0);
            }
            return;
        }
        
        case 5: // Loading

            CanvasState.beginFrame(0x00000000);
            SceneMain.drawLoadingScreen(CanvasState.graphics, progress/10);
            step();
            return;
        }
    }
    
    // Free
    public final void hide() {
        switch (GameScreen.prevSceneId) {
        case 5: // Loading
            // Release loading resources
            if (resource != null) {
                // Runs on leaving the loading scene and closes the package opened in show.
                resource.close();
                resource = null;
                System.gc();
            }
            return;
        }
    }

    // Paused drawing method
    public static void drawPaused() {
        CanvasState.graphics.setColor(0x00000000);
        CanvasState.graphics.fillRect(0, 0, 240, 320);
        CanvasState.graphics.setColor(0x00FFFFFF);
        CanvasState.graphics.drawString("\u6e38\u620f\u6682\u505c\u4e2d...", 120, 151, 0x11);
        GameScreen.drawText("\u7ee7\u7eed\u6e38\u620f", 0xFFFFF);
    }
    
    // Starts the loader thread for the given step
    private static synchronized void startThread(int nextId) {
        pendingId = nextId;
        // Marked busy before the thread starts, so the next odd progress value in step waits. Here
        // only stopThread sets it idle again.
        threadIdle= false;
        loaderTask = new LoaderTask();
        new Thread(loaderTask).start();
    }
    
    public static synchronized void stopThread() {
        threadIdle= true;
        pendingId = -1;
        loaderTask= null;
    }
    
    public static final synchronized void loadByThread() {
        // After step sets loadState to -100, calls here no longer run loadStep.
        if (loadState >= -1) {  
            try {
                controller.loadStep(pendingId);
            } catch (Exception e) {
            }
        }
    }
    
    private static int progress= 0;
    private static void step(){      
        try {
            // Even progress values start the step with that id, and odd values hold progress until
            // the thread is idle. Starting from -1 in steps of 5, this starts ids 4, 14 and so on
            // up to 124.
            if(progress%2==0){
                startThread(progress);
            }else{
                if (!threadIdle) {
                    return;
                }
            }
        } catch (Exception e) {
        }
        // The check comes after the thread start, so step 124 is started in the same call that
        // switches to scene 4.
        if(progress>=120){
            controller.gotoScene(4);
            loadState = -100;
        }
        progress+=5;
   }
}
