/*
 * Receives player status values decoded from the server stream. ClientReader calls one setter per
 * stat command, and updateAll delivers hp, sp, level, XP and food with their maximums together.
 * ClientReader reaches sendShoutPoints through ClientControl's stat display.
 */
package wyvern.client.core;

public interface ClientStats {
    public void reset();
    public void setHP(int hp);
    public void setSP(int sp);
    public void setXP(int xp);
    public void setFood(int food);
    public void setGold(int gold);
    public void setLevel(int level, int xpForLevel);
    public void setName(String name);
    public void setRange(int tile, String name);
    public void setLoad(int curload, int encumbered, int burdened,
                        int strained, int immobilized, String name);
    public void startPoison();
    public void stopPoison();
    public void sendShoutPoints(int shp, int max);
    public void updateAll(int hp, int max_hp, int sp, int max_sp,
                          int level, int xp, int xpForLevel,
                          int food, int max_food);
}
