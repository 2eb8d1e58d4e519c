/*
 * Reads a JSON object into an ActivityReportText.JsonReportText for DSL-JSON, holding HTML text,
 * nested report texts and button items. configure registers one ReportTextJsonReader as reader and
 * binder, readObject checks the brace, readMandatoryFields takes text, multisections and buttons
 * quickly in that order, and readRemainingFields takes keys in any other order by full hash.
 * Arrays are read element by element through readers looked up from the DslJson settings on first
 * use and then cached in the instance. Because multisections holds this same type, report texts
 * read through here can nest.
 */
package com.zaltavan.zaltavan;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.Charset;

import com.zaltavan.zaltavan.ActivityReportText.JsonButtonItem;
import com.zaltavan.zaltavan.ActivityReportText.JsonReportText;

import com.dslplatform.json.Configuration;
import com.dslplatform.json.ConfigurationException;
import com.dslplatform.json.DslJson;
import com.dslplatform.json.JsonReader;
import com.dslplatform.json.StringConverter;

public class _ActivityReportText$JsonReportText_DslJsonConverter implements Configuration {

	private final static Charset utf8 = Charset.forName("UTF-8");

	@Override
	public void configure(final DslJson settings) {
		Class<ActivityReportText.JsonReportText> type = ActivityReportText.JsonReportText.class;
		ReportTextJsonReader reader = new ReportTextJsonReader(settings);
		settings.registerBinder(type, reader);
		settings.registerReader(type, reader);
	}

	/**
	 * Unlike the button-item reader, this one holds mutable state: the two cached element readers,
	 * which are filled once and then reused.
	 */
	public static final class ReportTextJsonReader implements JsonReader.ReadObject, JsonReader.BindObject {

		private final static byte[] textJson = "\"text\":".getBytes(utf8);
		private final static byte[] textKey = "text".getBytes(utf8);
		private final static byte[] multisectionsJson = ",\"multisections\":".getBytes(utf8);
		private final static byte[] multisectionsKey = "multisections".getBytes(utf8);
		private final static byte[] buttonsJson = ",\"buttons\":".getBytes(utf8);
		private final static byte[] buttonsKey = "buttons".getBytes(utf8);

		private final boolean skipNulls;
		private final DslJson settings;
		/**
		 * These zero-length typed arrays are passed to readArray so that its result has the
		 * element type the casts to JsonButtonItem[] and JsonReportText[] expect.
		 */
		private final JsonButtonItem[] emptyButtonItemArray;
		private JsonReader.ReadObject<JsonButtonItem> buttonItemReaderCache;
		private final JsonReportText[] emptyReportTextArray;
		private JsonReader.ReadObject<JsonReportText> reportTextReaderCache;

		public ReportTextJsonReader(final DslJson settings) {
			this.skipNulls = !settings.omitDefaults;

			this.settings = settings;

			this.emptyButtonItemArray = (JsonButtonItem[]) Array.newInstance(JsonButtonItem.class, 0);
			this.emptyReportTextArray = (JsonReportText[]) Array.newInstance(JsonReportText.class, 0);
		}

		/**
		 * This follows the same pattern as the button-item reader. The switch handles the name
		 * that broke the fixed order, the loop handles each further comma-separated key, and each
		 * case leaves the reader on the following ',' or '}'.
		 */
		private void readRemainingFields(final JsonReader reader, final JsonReportText instance, final int mask) throws IOException {
			switch (reader.getLastHash()) {
				/*buttonsHash*/case -1813209306:{
					reader.getNextToken();
					// readArray reads the JSON array with the button-item reader; the lookup runs
					// only the first time, and later calls use the cache.
					instance.buttons = (JsonButtonItem[]) reader.readArray(getButtonItemReader(), emptyButtonItemArray);
					reader.getNextToken();
			 	 } break;
				/*multisectionsHash*/case 1695954138:{
					reader.getNextToken();
					instance.pages = (JsonReportText[]) reader.readArray(getReportTextReader(), emptyReportTextArray);
					reader.getNextToken();
			 	 } break;
				/*textHash*/case -1108980162:{
					reader.getNextToken();
					instance.html = StringConverter.READER.read(reader);
					reader.getNextToken();
			 	 } break;
				// An unrecognized key has its whole value skipped, so unknown members never stop
				// the parse.
				default:
reader.getNextToken();
reader.skip();
			}
			while (reader.last() == ',') {
				reader.getNextToken();
				switch(reader.fillName()){
					/*buttonsHash*/case -1813209306:{
						reader.getNextToken();
						instance.buttons = (JsonButtonItem[]) reader.readArray(getButtonItemReader(), emptyButtonItemArray);
						reader.getNextToken();
					}
					break;
					/*multisectionsHash*/case 1695954138:{
						reader.getNextToken();
						instance.pages = (JsonReportText[]) reader.readArray(getReportTextReader(), emptyReportTextArray);
						reader.getNextToken();
					}
					break;
					/*textHash*/case -1108980162:{
						reader.getNextToken();
						instance.html = StringConverter.READER.read(reader);
						reader.getNextToken();
					}
					break;
					default:
reader.getNextToken();
reader.skip();
				}
			}
			// Anything other than '}' after the last member is reported here.
			if (reader.last() != '}') throw reader.newParseError("Expecting '}' for object end");
		}

		/**
		 * The lookup happens lazily rather than in the constructor, because the constructor runs
		 * inside configure before registerReader has registered even this class's own reader. A
		 * failed lookup is not cached and throws ConfigurationException, so the next call tries
		 * again.
		 */
		private JsonReader.ReadObject<JsonButtonItem> getButtonItemReader() {
			if (buttonItemReaderCache == null) buttonItemReaderCache = settings.tryFindReader(JsonButtonItem.class);
			if (buttonItemReaderCache == null) {
				throw new ConfigurationException("Unable to find reader for " + JsonButtonItem.class + ". Enable runtime conversion by initializing DslJson with new DslJson<>(Settings.basicSetup())");
			}
			return buttonItemReaderCache;
		}
		/**
		 * Returns the reader found for JsonReportText, which is what makes nested multisections
		 * recursive.
		 */
		private JsonReader.ReadObject<JsonReportText> getReportTextReader() {
			if (reportTextReaderCache == null) reportTextReaderCache = settings.tryFindReader(JsonReportText.class);
			if (reportTextReaderCache == null) {
				throw new ConfigurationException("Unable to find reader for " + JsonReportText.class + ". Enable runtime conversion by initializing DslJson with new DslJson<>(Settings.basicSetup())");
			}
			return reportTextReaderCache;
		}

		@Override
		public Object bind(JsonReader reader, Object target) throws IOException {
			// A target of another type fails this cast with ClassCastException before any JSON is
			// read.
			return readObject(reader, (JsonReportText)target);
		}

		/**
		 * Precondition: the reader's current token is the object's '{'. The given instance is
		 * returned filled in.
		 */
		public JsonReportText readObject(final JsonReader reader, final JsonReportText instance) throws IOException {
			if (reader.last() != '{') throw reader.newParseError("Expecting '{' for object start");
			reader.getNextToken();
			readMandatoryFields(reader, instance);
			return instance;
		}

		/**
		 * This is the fast path for the order text, multisections, buttons; JSON text goes to html
		 * and multisections to pages. Example: {"buttons":[],"text":"a"} fails the first check
		 * because the name is not text, so readRemainingFields reads buttons and then text in the
		 * order they come. An empty object {} returns at once with nothing set.
		 */
		public void readMandatoryFields(final JsonReader reader, final JsonReportText instance) throws IOException {
			if (reader.last() == '}') {
				return;
			}
			if (reader.fillNameWeakHash() != 453 || !reader.wasLastName(textKey)) {
				readRemainingFields(reader, instance, 0);
				return;
			}
			reader.getNextToken();
			instance.html = StringConverter.READER.read(reader);

			if (reader.getNextToken() == '}') {
				return;
			}
			//expecting another mandatory property
			if (reader.last() != ',') throw reader.newParseError("Expecting ',' for other mandatory properties");
			reader.getNextToken();
			if (reader.fillNameWeakHash() != 1427 || !reader.wasLastName(multisectionsKey)) {
				readRemainingFields(reader, instance, 1);
				return;
			}
			reader.getNextToken();
			// Each element of multisections is read by the JsonReportText reader, so this call
			// recurses through readObject for every nested page.
			instance.pages = (JsonReportText[]) reader.readArray(getReportTextReader(), emptyReportTextArray);

			if (reader.getNextToken() == '}') {
				return;
			}
			//expecting another mandatory property
			if (reader.last() != ',') throw reader.newParseError("Expecting ',' for other mandatory properties");
			reader.getNextToken();
			if (reader.fillNameWeakHash() != 783 || !reader.wasLastName(buttonsKey)) {
				readRemainingFields(reader, instance, 2);
				return;
			}
			reader.getNextToken();
			instance.buttons = (JsonButtonItem[]) reader.readArray(getButtonItemReader(), emptyButtonItemArray);

			if (reader.getNextToken() == '}') {
				return;
			}
			// For keys after buttons, the name is read here so readRemainingFields can dispatch it
			// through getLastHash.
			if (reader.last() == ',') {
				reader.getNextToken();
				final int name = reader.fillNameWeakHash();
				readRemainingFields(reader, instance, 3);
				return;
			}
			if (reader.last() != '}') throw reader.newParseError("Expecting '}' for object end");
		}

		@Override
		public JsonReportText read(final JsonReader reader) throws IOException {
			// A JSON null yields null rather than an empty report text; otherwise a fresh
			// JsonReportText is filled.
			if (reader.wasNull()) return null;
			return readObject(reader, new JsonReportText());
		}
	}
}
