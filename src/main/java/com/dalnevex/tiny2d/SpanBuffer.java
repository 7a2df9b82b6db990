/*
 * Holds value/coverage entries in two flat parallel arrays, with span `i` covering `spanLength[i]`
 * entries from `spanStart[i]`. `addSpan` and `addSpanSized` open a new span. `appendValue`,
 * `setLastValue` and `insertValues` act only on the last span, so a span must exist before they
 * are called. `removeSpan` closes the gap it leaves and shifts the starts of later spans.
 */
package com.dalnevex.tiny2d;

// Pairs of int arrays whose entries are grouped into consecutive spans.

final class SpanBuffer {
    public int valueCount;
    public int[] values;
    public int[] coverages;
    public int spanCount;
    public int[] spanStart;
    public int[] spanLength;

    public SpanBuffer() {
        values = new int[1024];
        coverages = new int[1024];
        spanStart = new int[128];
        spanLength = new int[128];
        valueCount = 0;
        spanCount = 0;
    }

    /**
     * Resets the counts; the value arrays are also dropped back to 1024 entries once they have
     * grown more than 64 beyond that.
     */
    public final void clear() {
        if (values.length - 1024 > 64) {
            values = new int[1024];
            coverages = new int[1024];
        }
        if (values.length - 128 > 16) {
            spanStart = new int[128];
            spanLength = new int[128];
        }
        valueCount = 0;
        spanCount = 0;
    }

    /**
     * Compares only the first and last entries of a span; a span of length 1 always returns false.
     */
    public final boolean isConstantSpan(int idx) {
        return spanLength[idx] > 1
            && values[spanStart[idx] + spanLength[idx] - 1] == values[spanStart[idx]]
            && coverages[spanStart[idx] + spanLength[idx] - 1] == coverages[spanStart[idx]];
    }

    public final void addSpan(int[] vals, int[] covs, int n) {
        addSpanSized(vals, covs, n, n);
    }

    /**
     * Reserves `bufSize` slots but copies and records only `copyLen` of them. For example, copyLen
     * 3 with bufSize 8 moves `valueCount` on by 8 and records a span of length 3, leaving 5 slots
     * free after it.
     */
    public final void addSpanSized(int[] vals, int[] covs, int copyLen, int bufSize) {
        int spanIdx = spanCount;
        ensureSpanCapacity(1);
        spanStart[spanIdx] = valueCount;
        spanLength[spanIdx] = copyLen;
        spanCount++;
        ensureValueCapacity(bufSize);
        valueCount += bufSize;
        System.arraycopy(vals, 0, values, spanStart[spanIdx], copyLen);
        System.arraycopy(covs, 0, coverages, spanStart[spanIdx], copyLen);
    }

    /**
     * Writes at the end of the whole buffer and lengthens the last span, so it stays contiguous
     * only when that span ends at `valueCount`.
     */
    public final void appendValue(int val, int cov) {
        ensureValueCapacity(1);
        values[valueCount] = val;
        coverages[valueCount] = cov;
        valueCount++;
        spanLength[spanCount - 1]++;
    }

    /**
     * `idx` counts from the start of the last span.
     */
    public final void setLastValue(int idx, int val, int cov) {
        int i = idx + spanStart[spanCount - 1];
        values[i] = val;
        coverages[i] = cov;
    }

    /**
     * Inserts `n` entries after position `before` of the last span; `before` is clamped to the
     * last entry. For example, with length 5, before 1 and n 2, entries 2..4 move to 4..6 and the
     * new ones fill 2..3. It neither grows the arrays nor moves `valueCount`, so those slots must
     * already be reserved, as addSpanSized's bufSize can leave them.
     */
    public final void insertValues(int before, int[] vals, int[] covs, int n) {
        int spanIdx = spanCount - 1;
        int spanLen = spanLength[spanIdx];
        if (before >= spanLen - 1) before = spanLen - 1;
        int aboveCount = spanLen - before - 1;
        int insertPos = before + spanStart[spanIdx];

        System.arraycopy(values, insertPos + 1, values, insertPos + 1 + n, aboveCount);
        System.arraycopy(coverages, insertPos + 1, coverages, insertPos + 1 + n, aboveCount);
        for (int i = 0; i < n; i++) {
            values[insertPos + 1 + i] = vals[i];
            coverages[insertPos + 1 + i] = covs[i];
        }
        spanLength[spanIdx] += n;
    }

    public final void removeSpan(int spanNumber) {
        // Indexes out of range are ignored.
        if (spanNumber < 0 || spanNumber > spanCount - 1) return;
        int start = spanStart[spanNumber];
        int len = spanLength[spanNumber];
        int above = valueCount - start - len;

        if (above > 0) {
            System.arraycopy(values, start + len, values, start, above);
            System.arraycopy(coverages, start + len, coverages, start, above);
        }

        valueCount -= len;

        for (int i = spanNumber + 1; i < spanCount; i++) {
            spanStart[i] -= len;
        }

        int remaining = spanCount - spanNumber - 1;
        if (remaining > 0) {
            System.arraycopy(spanStart, spanNumber + 1, spanStart, spanNumber, remaining);
            System.arraycopy(spanLength, spanNumber + 1, spanLength, spanNumber, remaining);
        }

        spanCount--;
    }

    /**
     * Grows by at least 64, e.g. 1024 full slots plus 1 extra gives 1088.
     */
    private void ensureValueCapacity(int extra) {
        if (valueCount + extra > values.length) {
            int grow = TinyUtil.max(extra, 64);
            int[] tmp = new int[valueCount + grow];
            System.arraycopy(values, 0, tmp, 0, valueCount);
            values = tmp;
            tmp = new int[valueCount + grow];
            System.arraycopy(coverages, 0, tmp, 0, valueCount);
            coverages = tmp;
        }
    }

    private void ensureSpanCapacity(int extra) {
        if (spanCount + extra > spanStart.length) {
            int grow = TinyUtil.max(extra, 16);
            int[] tmp = new int[spanCount + grow];
            System.arraycopy(spanStart, 0, tmp, 0, spanCount);
            spanStart = tmp;
            tmp = new int[spanCount + grow];
            System.arraycopy(spanLength, 0, tmp, 0, spanCount);
            spanLength = tmp;
        }
    }
}
