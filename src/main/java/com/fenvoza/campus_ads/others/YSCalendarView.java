/*
 * Custom month grid: a weekday header plus a fixed 6x7 block of days starting on the Sunday on or
 * before the first of the displayed month. The calendar field, kept on day 1, drives both drawing
 * and hit testing through getDateAt, so onDraw and onTouchEvent map cells to the same dates.
 * Marked days are kept as normalized yyyy-MM-dd strings, and each tap updates the start/end
 * selection, redraws and notifies the listener.
 */
package com.fenvoza.campus_ads.others;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 月历：星期一行 + 6 行日期，标记签到的日期（setDayList，格式 "yyyy-MM-dd"），点击日期回调
 */
public class YSCalendarView extends View {

	private static final String[] WEEK_TEXT = { "日", "一", "二", "三", "四", "五", "六" };

	private Calendar calendar = Calendar.getInstance();	// 当前显示月份的1号
	/**
	 * Months are counted as year*12+month so they compare across years: December of one year
	 * (month 11) and January of the next (month 0) differ by exactly 1.
	 */
	private int nFirstMonth = Integer.MIN_VALUE;	// 最早可以翻到的月份（年*12+月）
	private Date selectedStartDate;
	/**
	 * After a first tap this is the same object as selectedStartDate; onTouchEvent relies on that
	 * identity to recognise the second tap of a range.
	 */
	private Date selectedEndDate;
	private Date downDate;
	private boolean bSelectMore = false;
	private Set<String> setDays = new HashSet<String>();
	private SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");
	private Paint paint = new Paint();
	private OnItemClickListener onItemClickListener;

	public YSCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		setCalendarData(new Date());
	}

	/**
	 * 是否可以选择一段日期（两次点击为开始和结束）
	 */
	public void setSelectMore(boolean bSelectMore) {
		this.bSelectMore = bSelectMore;
	}

	/**
	 * 日历的起始日期：显示本月，向左最多翻到 date 所在的月份
	 */
	public void setCalendarData(Date date) {
		Calendar first = Calendar.getInstance();
		first.setTime(date);
		// The date only sets the left navigation limit; the displayed month is reset to the
		// current one.
		nFirstMonth = first.get(Calendar.YEAR) * 12 + first.get(Calendar.MONTH);
		calendar.setTime(new Date());
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		invalidate();
	}

	/**
	 * 当前显示的年月 "yyyy-MM"
	 */
	public String getYearAndmonth() {
		return new SimpleDateFormat("yyyy-MM").format(calendar.getTime());
	}

	public String clickLeftMonth() {
		// At the earliest allowed month nothing moves, but the view still redraws and returns the
		// label.
		if (calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH) > nFirstMonth)
			calendar.add(Calendar.MONTH, -1);
		invalidate();
		return getYearAndmonth();
	}

	public String clickRightMonth() {
		calendar.add(Calendar.MONTH, 1);
		invalidate();
		return getYearAndmonth();
	}

	/**
	 * 要标记的日期
	 */
	public void setDayList(List<String> listDays) {
		setDays.clear();
		for (String strDay : listDays) {
			try {
				// Parsing and then formatting normalizes each entry, so single-digit month or day
				// values match the two-digit strings used in onDraw. Unparseable entries are
				// skipped silently.
				setDays.add(sdfDay.format(sdfDay.parse(strDay)));
			} catch (ParseException e) {
			}
		}
		invalidate();
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	// 第 index 个格子（0-41）的日期
	private Date getDateAt(int index) {
		Calendar cal = (Calendar) calendar.clone();
		// DAY_OF_WEEK is 1 for Sunday, so when the 1st is a Wednesday (4), cell 0 is three days
		// earlier and cell 3 is the 1st. Forty-two cells always cover the month, since at most 6
		// leading cells plus 31 days is 37.
		cal.add(Calendar.DAY_OF_MONTH, index - (calendar.get(Calendar.DAY_OF_WEEK) - 1));
		return cal.getTime();
	}

	private float getHeaderHeight() {
		return getHeight() / 7f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Without an exact height the view is made square.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
			height = width;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellW = getWidth() / 7f;
		float headerH = getHeaderHeight();
		float cellH = (getHeight() - headerH) / 6f;
		paint.setTextSize(Math.min(cellW, cellH) * 0.4f);
		float textOffset = (paint.descent() + paint.ascent()) / 2;

		paint.setColor(Color.rgb(120, 120, 120));
		for (int i = 0; i < 7; i++)
			canvas.drawText(WEEK_TEXT[i], cellW * i + cellW / 2, headerH / 2 - textOffset, paint);

		int nMonth = calendar.get(Calendar.MONTH);
		String strToday = sdfDay.format(new Date());
		String strStart = selectedStartDate == null ? null : sdfDay.format(selectedStartDate);
		String strEnd = selectedEndDate == null ? null : sdfDay.format(selectedEndDate);
		Calendar cal = Calendar.getInstance();
		for (int i = 0; i < 42; i++) {
			Date date = getDateAt(i);
			cal.setTime(date);
			String strDay = sdfDay.format(date);
			float cx = cellW * (i % 7) + cellW / 2;
			float cy = headerH + cellH * (i / 7) + cellH / 2;
			float radius = Math.min(cellW, cellH) * 0.4f;

			// yyyy-MM-dd strings sort in date order, so string comparison tests whether the day
			// lies in the range; strEnd is non-null whenever strStart is.
			boolean bSelected = strStart != null && strDay.compareTo(strStart) >= 0 && strDay.compareTo(strEnd) <= 0;
			boolean bMarked = setDays.contains(strDay);
			if (bSelected || bMarked) {
				paint.setColor(bMarked ? Color.rgb(255, 102, 102) : Color.rgb(200, 220, 255));
				canvas.drawCircle(cx, cy, radius, paint);
			}

			// Text color priority: marked days white on their red circle, then days outside the
			// month grey, then today blue.
			if (bMarked)
				paint.setColor(Color.WHITE);
			else if (cal.get(Calendar.MONTH) != nMonth)
				paint.setColor(Color.rgb(200, 200, 200));
			else if (strDay.equals(strToday))
				paint.setColor(Color.rgb(27, 124, 232));
			else
				paint.setColor(Color.rgb(50, 50, 50));
			canvas.drawText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)), cx, cy - textOffset, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Claiming ACTION_DOWN is what makes ACTION_UP reach this view.
			return true;
		case MotionEvent.ACTION_UP:
			float headerH = getHeaderHeight();
			if (event.getY() < headerH)
				break;
			int col = (int) (event.getX() / (getWidth() / 7f));
			int row = (int) ((event.getY() - headerH) / ((getHeight() - headerH) / 6f));
			// Drops indices just past the grid, such as col 7 when x equals the width; those taps
			// fall through to super.
			if (col < 0 || col > 6 || row < 0 || row > 5)
				break;
			downDate = getDateAt(row * 7 + col);
			// The second tap of a range sets the other end, swapping if it is earlier. Otherwise
			// (single mode, a first tap, or a completed range) both ends become the tapped day.
			if (bSelectMore && selectedStartDate != null && selectedEndDate == selectedStartDate) {
				// 第二次点击：确定结束日期
				if (downDate.before(selectedStartDate)) {
					selectedEndDate = selectedStartDate;
					selectedStartDate = downDate;
				} else {
					selectedEndDate = downDate;
				}
			} else {
				selectedStartDate = downDate;
				selectedEndDate = downDate;
			}
			invalidate();
			if (onItemClickListener != null)
				onItemClickListener.OnItemClick(selectedStartDate, selectedEndDate, downDate);
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 点击日期的监听
	 */
	public interface OnItemClickListener {
		void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate);
	}
}
