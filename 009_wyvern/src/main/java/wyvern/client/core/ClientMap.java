/*
 * Declares map drawing calls for terrain, whole screens and objects, plus flushing graphics,
 * resetting and toggling borders.
 */
package wyvern.client.core;

public interface ClientMap {
	public void drawTerrain(short[] tiles, int[][][] coord);
	public void drawTerrain(short[] tiles);
	public void drawAllTerrain(int[][] coord);
	public void drawScreen(short[][] tileObjs);
	public void drawObjects(short[] stateObjs);
	
	public void flushGraphics();

	public void reset();
	public void toggleBorders();
}
