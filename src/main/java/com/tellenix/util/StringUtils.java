package com.tellenix.util;

public class StringUtils {
    /**
     * Null arguments throw IllegalArgumentException. An empty string returns the other string's
     * length. Example: "kitten" vs "sitting" gives 3.
     */
    public static int getLevenshteinDistance(CharSequence s, CharSequence t) {
      if (s == null || t == null) {
        throw new IllegalArgumentException("Strings must not be null");
      }
      int n = s.length();
      int m = t.length();
      if (n == 0) {
        return m;
      } else if (m == 0) {
        return n;
      }
      // Swaps so s is the shorter string. The two rows are sized by it, keeping memory at min(n,
      // m) + 1 ints each.
      if (n > m) {
        CharSequence tmp = s;
        s = t;
        t = tmp;
        n = m;
        m = t.length();
      }
      int p[] = new int[n + 1]; //'previous' cost array, horizontally
      int d[] = new int[n + 1]; // cost array, horizontally
      int _d[]; //placeholder to assist in swapping p and d
      for (int i = 0; i <= n; i++) {
        p[i] = i;
      }
      // Each pass fills one row from the previous one. After the swap, p always holds the latest
      // completed row.
      for (int j = 1; j <= m; j++) {
        char t_j = t.charAt(j - 1);
        d[0] = j;
        for (int i = 1; i <= n; i++) {
          int cost = s.charAt(i - 1) == t_j ? 0 : 1;
          // minimum of cell to the left+1, to the top+1, diagonally left and up +cost
          d[i] = Math.min(Math.min(d[i - 1] + 1, p[i] + 1), p[i - 1] + cost);
        }
        // copy current distance counts to 'previous row' distance counts
        _d = p;
        p = d;
        d = _d;
      }
      // our last action in the above loop was to switch d and p, so p now
      // actually has the most recent cost counts
      return p[n];
    }
}
