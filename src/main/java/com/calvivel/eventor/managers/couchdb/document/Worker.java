/*
 * Builds the one local Couchbase view that all list queries use. Its map function emits each
 * document under one or more composite keys. The first key element is a query-name constant,
 * followed by the type, usually the event id and a sort field, and last createdDate. Starting
 * every key with the constant keeps each query's rows next to each other in the view's key order.
 * The view works on BaseWorker's database, and there is one instance from getInstance;
 * DatabaseHelper calls initViews after init.
 */
package com.calvivel.eventor.managers.couchdb.document;

import android.content.Context;

import com.couchbase.lite.Database;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.View;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class Worker extends BaseWorker {

	public static final String VIEW_GET_ITEMS_BY_TYPE = "getItemsByType";
	public static final String GET_EVENTS_QUERY = "GET_EVENTS_QUERY";
	public static final String GET_BY_EVENT_QUERY = "GET_BY_EVENT_QUERY";
	public static final String GET_TALKS_BY_SPEAKER_QUERY = "GET_TALKS_BY_SPEAKER_QUERY";
	public static final String GET_TALKS_BY_DAY_QUERY = "GET_TALKS_BY_DAY_QUERY";
	public static final String GET_TALKS_BY_DAY_SORTING_BY_END_DATE_QUERY = "GET_TALKS_BY_DAY_SORTING_BY_END_DATE_QUERY";
	public static final String GET_TALKS_BY_STAGE_QUERY = "GET_TALKS_BY_STAGE_QUERY";
	public static final String GET_DAYS_QUERY = "GET_DAYS_QUERY";
	public static final String GET_SPEAKERS_BY_TALK_QUERY = "GET_SPEAKERS_BY_TALK_QUERY";
	public static final String GET_FEEDBACK_BY_TALK_QUERY = "GET_FEEDBACK_BY_TALK_QUERY";
	public static final String GET_AGENDA_TALKS_QUERY = "GET_AGENDA_TALKS_QUERY";

	public static final String TAG = Worker.class.getSimpleName();

	private static Worker instance;
	/**
	 * Lazily created single instance; the context of later calls is ignored.
	 */
	public static Worker getInstance(Context context) {
		if (instance == null) {
			instance = new Worker(context);
		}

		return instance;
	}

	private Worker(Context context) {
		super(context);
	}


	@Override
	public void initViews() {
		initView();
	}

	public void initView() {
		// The view name is "eventor_local/getItemsByType", which getView must match.
		View itemsByTypeView = getDatabase().getView(String.format("%s/%s", "eventor_local", VIEW_GET_ITEMS_BY_TYPE));
		// Couchbase Lite rebuilds the index only when the version string given with the map
		// changes, so any edit to this body needs a new version.
		itemsByTypeView.setMap(new Mapper() {
			@Override
			public void map(Map<String, Object> document, Emitter emitter) {
				Object type = document.get("type");
				Object eventId;
				Object published = document.get("published");
				Object createdDate = document.get("createdDate");
				Object scheduled;

				// A missing or unparsable endDay throws inside the try, so the Event is logged and
				// left out of the view.
				if ("Event".equals(type)) {

					try  {
						Date endDay = FormatterUtil.parseCouchBaseEventDay(document.get("endDay").toString());
						emitter.emit(Arrays.asList(GET_EVENTS_QUERY, type, published, endDay, createdDate), null);
					} catch (Exception ex) {
						LogUtil.logError(TAG, "Failed to emit event: " + document.get("_id").toString(), ex);
					}

				}

				// These types are listed by event, then ordered by createdDate within the event. A
				// Talk or AgendaTalk also gets the more specific rows below.
				if ("Talk".equals(type)
						|| "Speaker".equals(type)
						|| "Sponsor".equals(type)
						||"Stage".equals(type)
						||"Map".equals(type)
						||"Exhibitor".equals(type)
						||"NewsFeed".equals(type)
						||"AppFeedback".equals(type)
						||"AgendaTalk".equals(type)) {


					eventId = document.get("eventId");
					emitter.emit(Arrays.asList(GET_BY_EVENT_QUERY, type, eventId, createdDate), null);
				}

				// Emits one row per speaker id, so a talk with three speakers appears three times
				// under the speaker query.
				if ("Talk".equals(type) && document.containsKey("speakerIds")) {
					ArrayList<String> speakerIds = (ArrayList<String>) document.get("speakerIds");

					eventId = document.get("eventId");

					if (speakerIds != null) {
						for (String speakerId : speakerIds) {
							emitter.emit(Arrays.asList(GET_TALKS_BY_SPEAKER_QUERY, type, eventId, speakerId, createdDate), null);
						}
					}
				}

				if ("Talk".equals(type) && document.containsKey("start")) {
					try {
						// The key holds both the day string, for grouping, and the full start
						// Date, for ordering within that day.
						Date talkDate = FormatterUtil.getCouchBaseDateFormat().parse((String) document.get("start"));

						String day = FormatterUtil.formatCouchBaseDay(talkDate);
						eventId = (String) document.get("eventId");

						emitter.emit(Arrays.asList(GET_TALKS_BY_DAY_QUERY, type, eventId, day, talkDate, createdDate), null);
					}
					catch (ParseException ex) {
						LogUtil.logError(TAG, "Failed to parse talk day " + document.containsKey("start"), ex);
					}
				}

				if ("Talk".equals(type) && document.containsKey("start") && document.containsKey("duration")) {
					try {
						Date talkStartDate = FormatterUtil.getCouchBaseDateFormat().parse((String) document.get("start"));

						int duration = Integer.parseInt(document.get("duration").toString());
						// The duration is in minutes. For example, start 10:00 with duration 45
						// adds 45*60*1000 = 2,700,000 ms, giving an end of 10:45 for end-time
						// ordering.
						Date talkEndDate = new Date(talkStartDate.getTime() + duration * 60 * 1000);

						String day = FormatterUtil.formatCouchBaseDay(talkStartDate);
						eventId = (String) document.get("eventId");

						emitter.emit(Arrays.asList(GET_TALKS_BY_DAY_SORTING_BY_END_DATE_QUERY, type, eventId, day, talkEndDate, createdDate), null);
					}
					catch (ParseException ex) {
						LogUtil.logError(TAG, "Failed to parse talk day " + document.containsKey("start"), ex);
					}
				}

				// Stage rows are keyed by day before stageId, so one day's talks are grouped per
				// stage.
				if ("Talk".equals(type)) {
					try {
						if (document.containsKey("start")) {
							eventId = document.get("eventId");
							Object stageId = document.get("stageId");
							Date startDate = FormatterUtil.getCouchBaseDateFormat().parse((String) document.get("start"));
							String day = FormatterUtil.formatCouchBaseDay(startDate);

							emitter.emit(Arrays.asList(GET_TALKS_BY_STAGE_QUERY, type, eventId, day, stageId, createdDate), null);

						}
					} catch (ParseException ex) {
						LogUtil.logError(TAG, "Failed to parse start talk day", ex);
					}
				}

				if ("Speaker".equals(type) && document.containsKey("talkIds")) {
					ArrayList<String> talkIds = (ArrayList<String>) document.get("talkIds");
					eventId = document.get("eventId");

					if (talkIds != null) {
						for (String talkId : talkIds) {
							emitter.emit(Arrays.asList(GET_SPEAKERS_BY_TALK_QUERY, type, eventId, talkId, createdDate), null);
						}
					}
				}

				if ("Day".equals(type)) {
					eventId = document.get("eventId");
					Object dateObj = document.get("date");

					try  {
						Date day =  FormatterUtil.parseCouchBaseEventDay(dateObj.toString());
						// The only row with a value: the parsed day is emitted so queries can read
						// it without loading the document.
						emitter.emit(Arrays.asList(GET_DAYS_QUERY, type, eventId, day , createdDate), day);
					} catch (ParseException ex) {
						LogUtil.logError(TAG, "Failed to parse day " + dateObj, ex);
					}
				}

				// Feedback is keyed by talkId within the event, so all feedback on one talk lies
				// together.
				if ("FeedBack".equals(type)) {
					eventId = document.get("eventId");
					Object talkId = document.get("talkId");
					emitter.emit(Arrays.asList(GET_FEEDBACK_BY_TALK_QUERY, type, eventId, talkId , createdDate), null);
				}

				if ("AgendaTalk".equals(type)) {
					eventId = document.get("eventId");
					// scheduled is emitted as stored, so rows sort by its raw value.
					scheduled = document.get("scheduled");
					emitter.emit(Arrays.asList(GET_AGENDA_TALKS_QUERY, type, eventId, scheduled , createdDate), null);
				}
			}
		}, "1.15");
		LogUtil.logDebug(TAG, "Initialised Couchbase VIEW " + VIEW_GET_ITEMS_BY_TYPE);
	}

	/**
	 * Returns the same named view without setting its map, or null before a database is available.
	 */
	public View getView() {
		Database database = getDatabase();
		if (database != null) {
			return database.getView(String.format("%s/%s", "eventor_local", VIEW_GET_ITEMS_BY_TYPE));
		}
		return null;
	}
}
