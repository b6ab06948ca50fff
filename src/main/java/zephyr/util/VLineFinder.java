package zephyr.util;

import java.util.LinkedList;

public class VLineFinder{
	private static void addBlacks(BitType[][] s, int x1, int y1, LinkedList<int[]> list){
		// Assumes s has at least one column, all as tall as s[0].
		int width = s.length;
		int height = s[0].length;
		if(x1 < 0 || width <= x1 || y1 < 0 || height <=y1) return;
		if(s[x1][y1] == BitType.BLACK){
			list.add(new int[]{x1,y1});
			// Cells are marked when queued, not when taken, so each cell enters the queue once.
			// The mark stays afterwards, so the grid is changed and a later search from the same
			// cell finds nothing.
			s[x1][y1] = BitType.CHECKING;
		}
	}
	// returns {min_x, max_x, min_y, max_y} of the given points
	public static int[] checkRange(LinkedList<int[]> out){
		// An empty list gives {MAX_VALUE, -1, MAX_VALUE, -1}. The -1 start only works for
		// non-negative coordinates.
		int min_x = Integer.MAX_VALUE;
		int max_x = -1;
		int min_y = Integer.MAX_VALUE;
		int max_y = -1;
		for(int[] t : out){
			if(t[0] < min_x) min_x = t[0];
			if(t[0] > max_x) max_x = t[0];
			if(t[1] < min_y) min_y = t[1];
			if(t[1] > max_y) max_y = t[1];
		}
		return new int[]{min_x, max_x, min_y, max_y};
	}
	// collects the 8-connected black region containing (x, y), marking visited cells as CHECKING
	private static LinkedList<int[]> find(BitType[][] s, int x, int y){
		LinkedList<int[]> stack = new LinkedList<int[]>();
		LinkedList<int[]> out = new LinkedList<int[]>();
		addBlacks(s, x, y, stack);
		while(stack.size() > 0){
			// Taking from the front of a list filled at the back makes this breadth-first. The
			// order does not change which cells are collected.
			int[] t = stack.removeFirst();
			out.add(t);
			x = t[0];
			y = t[1];
			addBlacks(s, x-1,y-1,stack);
			addBlacks(s, x-1,y,stack);
			addBlacks(s, x-1,y+1,stack);
			addBlacks(s, x,y-1,stack);
			addBlacks(s, x,y+1,stack);
			addBlacks(s, x+1,y-1,stack);
			addBlacks(s, x+1,y,stack);
			addBlacks(s, x+1,y+1,stack);
		}
		return out;
	}
	// returns the largest black region starting from column x, or null if none
	public static LinkedList<int[]> find(BitType[][] s, int x){
		int height = s[0].length;
		int max = 0;
		LinkedList<int[]> res = null;
		for(int y = 0; y < height; ++y){
			if(s[x][y] == BitType.BLACK){
				LinkedList<int[]> cand = find(s, x, y);
				if(cand.size() > max){
					max = cand.size();
					res = cand;
				}
			}
		}
		return res;
	}
}
