/*
 * Holds a list of ThreadWork tasks and offers helpers that split arrays or lists into per-task
 * sublists. runJob starts every task first and only then waits on each in turn, so the tasks
 * overlap. THREAD_NUM is read once from the system property of that name when the class loads,
 * with a default of 1.
 */
package zephyr.util;

import java.util.LinkedList;
import java.util.List;

public class ThreadWorkInvoker {
	private final LinkedList<ThreadWork> works;
	public static final int THREAD_NUM = Integer.parseInt(System.getProperty("THREAD_NUM", "1"));
	static {
		System.err.println("THREAD_NUM=" + THREAD_NUM);
	}
	public ThreadWorkInvoker() {
		works = new LinkedList<ThreadWork>();
	}
	public void addWork(ThreadWork task) {
		works.add(task);
	}
	public void runJob() {
		System.err.println("start " + works.size() + " worker threads");
		for (ThreadWork t: works) {
			t.start();
		}
		for (ThreadWork t: works) {
			t.waitFinish();
		}
	}

	/**
	 * Gives each task a contiguous chunk of length/taskNum items, then hands the leftover items
	 * one at a time to the first lists; for example, 10 items over 3 tasks give [0,1,2,9],
	 * [3,4,5], [6,7,8].
	 */
	public static <T> LinkedList<LinkedList<T>> divideArray(T[] array, int taskNum) {
		int perTask = array.length / taskNum;
		int start = 0;
		LinkedList<LinkedList<T>> splitArrays = new LinkedList<LinkedList<T>>();
		for (int i = 0; i < taskNum; i++) {
			int last = start + perTask;
			last = Integer.min(last, array.length); // 最後の端数
			LinkedList<T> each = new LinkedList<T>();
			splitArrays.add(each);
			for (int idx = start; idx < last; idx++) {
				each.add(array[idx]);
			}
			start += perTask;
		}
		// 割り切れなかった残りを先頭から配る
		int rest = array.length - start;
		for (int i = 0; i < rest && i < splitArrays.size(); i++) {
			splitArrays.get(i).add(array[start + i]);
		}
		return splitArrays;
	}

	/**
	 * Fills from..toInclusive inclusive; passing toInclusive = from-1 gives an empty array.
	 */
	public static Integer[] makeIntArray(int from, int toInclusive) {
		final int length = toInclusive - from + 1;
		Integer[] iArr = new Integer[length];
		for (int fromX = from, i = 0; fromX<=toInclusive; fromX++, i++) {
			iArr[i] = fromX;
		}
		return iArr;
	}
	public static LinkedList<LinkedList<Integer>> divideIntArrayPara(int from, int toInclusive, int taskNum) {
		Integer[] iArr = makeIntArray(from, toInclusive);
		return divideArrayPara(iArr, taskNum);
	}

	/**
	 * Deals items out round-robin: 5 items over 3 tasks give [0,3], [1,4], [2]. With fewer items
	 * than tasks only as many lists as items are made, and an empty array yields no lists, so the
	 * modulo never runs on zero.
	 */
	public static <T> LinkedList<LinkedList<T>> divideArrayPara(T[] array, int taskNum) {
		LinkedList<LinkedList<T>> splitArrays = new LinkedList<LinkedList<T>>();
		int realTaskNum = Integer.min(array.length, taskNum);
		for (int i = 0; i < realTaskNum; i++) {
			LinkedList<T> each = new LinkedList<T>();
			splitArrays.add(each);
		}
		for (int workNo = 0; workNo < array.length; workNo++) {
			int taskNo = workNo % realTaskNum;
			splitArrays.get(taskNo).add(array[workNo]);
		}
		return splitArrays;
	}

	/**
	 * Same contiguous-then-leftover split as divideArray, for a List; rest is counted from the end
	 * of the last chunk.
	 */
	public static <T> LinkedList<LinkedList<T>> divideList(List<T> array, int taskNum) {
		LinkedList<LinkedList<T>> splitArrays = new LinkedList<LinkedList<T>>();
		int perTask = array.size() / taskNum;
		int start = 0;
		int last = 0;
		for (int i = 0; i < taskNum; i++) {
			last = start + perTask;
			last = Integer.min(last, array.size()); // 最後の端数
			LinkedList<T> each = new LinkedList<T>();
			splitArrays.add(each);
			for (int idx = start; idx < last; idx++) {
				each.add(array.get(idx));
			}
			start += perTask;
		}
		int rest = array.size() - last;
		for (int i = 0; i < rest; i++) {
			splitArrays.get(i).add(array.get(last+i));
		}
		return splitArrays;
	}

	/**
	 * Prints both splitting styles for sizes 0 to 20 across 8 tasks, so their outputs can be
	 * compared.
	 */
	public static void main(String[] args) {
		List<Integer> l = new LinkedList<Integer>();
		int taskNum = 8;
		for (int i = 0; i < taskNum*2+5; i++) {
			System.out.println(i);
			System.out.println(divideList(l, taskNum));
			System.out.println(divideIntArrayPara(0, i-1, taskNum));
			l.add(i);
		}
	}
}
