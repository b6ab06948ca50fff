package zephyr.util;

import com.sksamuel.diffpatch.DiffMatchPatch;

/**
 * diff-match-patch (Diff, Operation, diff_main を継承)。
 */
public class DiffUtil extends DiffMatchPatch {
}
