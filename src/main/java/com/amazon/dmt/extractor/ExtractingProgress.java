/*
 * Mutable snapshot of extraction progress: a progress value, processed and total row counts, total
 * and fetched byte counts, and elapsed milliseconds. Callers either fill every value through the
 * six-argument constructor or start from a shorter constructor and update fields through setters.
 * toString prints all six values.
 */
package com.amazon.dmt.extractor;

import java.io.Serializable;

public final class ExtractingProgress implements Serializable {

	private static final long serialVersionUID = -2378196393404315317L;

	private double progress;
	/**
	 * Both shorter constructors set this to -1, so a negative value here means no row count was
	 * supplied. The six-argument constructor stores whatever it is given.
	 */
	private long processedRowNum;
	private long totalRows;
	private long totalBytes;
	private long fetchedBytes;
	private long elapsedTimeInMillis;

	/**
	 * All other fields keep their Java default of zero.
	 */
	public ExtractingProgress() {
		this.processedRowNum = -1;
	}

	/**
	 * Only progress and elapsed time are given here, so row and byte counts stay zero apart from
	 * the -1 row marker.
	 */
	public ExtractingProgress(double progress,
			long elapsedTimeInMillis) {
		this.progress = progress;
		this.processedRowNum = -1;
		this.elapsedTimeInMillis = elapsedTimeInMillis;
	}

	public ExtractingProgress(double progress,
							  long processedRowNum,
							  long totalRows,
							  long totalBytes,
							  long fetchedBytes,
							  long elapsedTimeInMillis) {
		this.progress = progress;
		this.processedRowNum = processedRowNum;
		this.totalRows = totalRows;
		this.totalBytes = totalBytes;
		this.fetchedBytes = fetchedBytes;
		this.elapsedTimeInMillis = elapsedTimeInMillis;
	}

	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	public long getProcessedRowNum() {
		return processedRowNum;
	}

	public void setProcessedRowNum(long processedRowNum) {
		this.processedRowNum = processedRowNum;
	}

	public long getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(long totalRows) {
		this.totalRows = totalRows;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public long getFetchedBytes() {
		return fetchedBytes;
	}

	public void setFetchedBytes(long fetchedBytes) {
		this.fetchedBytes = fetchedBytes;
	}

	public long getElapsedTimeInMillis() {
		return elapsedTimeInMillis;
	}

	public void setElapsedTimeInMillis(long elapsedTimeInMillis) {
		this.elapsedTimeInMillis = elapsedTimeInMillis;
	}

	@Override
	public String toString() {
		return "ExtractingProgress{" +
				"progress=" + progress +
				", elapsedTimeInMillis=" + elapsedTimeInMillis +
				", processedRowNum=" + processedRowNum +
				", totalRows=" + totalRows +
				", totalBytes=" + totalBytes +
				", fetchedBytes=" + fetchedBytes +
				'}';
	}
}
