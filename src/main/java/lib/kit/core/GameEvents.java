package lib.kit.core;

// Engine callback: the activation service (Billing) calls it when it finishes
public interface GameEvents
{
    void startGame();
}
