package com.zaltavan.zaltavan;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.Charset;

import com.zaltavan.zaltavan.ActivityReportText.JsonButtonItem;
import com.zaltavan.zaltavan.ActivityReportText.JsonReportText;

import s0.e_2;
import s0.f_2;
import s0.g_2;
import s0.m_2;
import s0.w_2;

/**
 * Converter for JsonReportText. JSON "text" fills html and "multisections" fills pages, while
 * "buttons" keeps its name.
 */
public class _ActivityReportText$JsonReportText_DslJsonConverter implements e_2 {

	private final static Charset utf8 = Charset.forName("UTF-8");

	@Override
	public void configure(final g_2 settings) {
		Class<ActivityReportText.JsonReportText> type = ActivityReportText.JsonReportText.class;
		ReportTextJsonReader reader = new ReportTextJsonReader(settings);
		settings.v(type, reader);
		settings.A(type, reader);
		settings.D(type, reader);
	}

	public static final class ReportTextJsonReader implements u0.o_2, s0.m_2.b_2 {

		private final static byte[] textJson = "\"text\":".getBytes(utf8);
		private final static byte[] textKey = "text".getBytes(utf8);
		private final static byte[] multisectionsJson = ",\"multisections\":".getBytes(utf8);
		private final static byte[] multisectionsKey = "multisections".getBytes(utf8);
		private final static byte[] buttonsJson = ",\"buttons\":".getBytes(utf8);
		private final static byte[] buttonsKey = "buttons".getBytes(utf8);

		private final boolean skipNulls;
		private final g_2 settings;
		/**
		 * These zero-length arrays are built once per reader and passed to every array read of the
		 * matching element type.
		 */
		private final JsonButtonItem[] emptyButtonItemArray;
		private m_2.g_2<JsonButtonItem> buttonItemReaderCache;
		private final JsonReportText[] emptyReportTextArray;
		private m_2.g_2<JsonReportText> reportTextReaderCache;

		public ReportTextJsonReader(final g_2 settings) {
			this.skipNulls = !settings.b;

			this.settings = settings;

			this.emptyButtonItemArray = (JsonButtonItem[]) Array.newInstance(JsonButtonItem.class, 0);
			this.emptyReportTextArray = (JsonReportText[]) Array.newInstance(JsonReportText.class, 0);
		}

		/**
		 * This is the fallback once the order text, multisections, buttons breaks, and keys are
		 * then accepted in any order. A repeated key overwrites the earlier value, and unmatched
		 * names set no field.
		 */
		private void readRemainingFields(final m_2 reader, final JsonReportText instance, final int mask) throws IOException {
			switch (reader.o()) {
				/*buttonsHash*/case -1813209306:{
					reader.q();
					instance.buttons = reader.L(getButtonItemReader(), emptyButtonItemArray);
					reader.q();
			 	 } break;
				/*multisectionsHash*/case 1695954138:{
					reader.q();
					instance.pages = reader.L(getReportTextReader(), emptyReportTextArray);
					reader.q();
			 	 } break;
				/*textHash*/case -1108980162:{
					reader.q();
					instance.html = w_2.a.read(reader);
					reader.q();
			 	 } break;
				default:
reader.q();
reader.U();
			}
			while (reader.u() == ',') {
				reader.q();
				switch(reader.k()){
					/*buttonsHash*/case -1813209306:{
						reader.q();
						instance.buttons = reader.L(getButtonItemReader(), emptyButtonItemArray);
						reader.q();
					}
					break;
					/*multisectionsHash*/case 1695954138:{
						reader.q();
						instance.pages = reader.L(getReportTextReader(), emptyReportTextArray);
						reader.q();
					}
					break;
					/*textHash*/case -1108980162:{
						reader.q();
						instance.html = w_2.a.read(reader);
						reader.q();
					}
					break;
					default:
reader.q();
reader.U();
				}
			}
			if (reader.u() != '}') throw reader.w("Expecting '}' for object end");
		}

		/**
		 * The reader is resolved on first use, so a missing JsonButtonItem reader fails only when
		 * a document contains "buttons". Only a non-null result is cached, so a failed lookup is
		 * retried on the next call.
		 */
		private m_2.g_2<JsonButtonItem> getButtonItemReader() {
			if (buttonItemReaderCache == null) buttonItemReaderCache = settings.H(JsonButtonItem.class);
			if (buttonItemReaderCache == null) {
				throw new f_2("Unable to find reader for " + JsonButtonItem.class + ". Enable runtime conversion by initializing DslJson with new DslJson<>(Settings.basicSetup())");
			}
			return buttonItemReaderCache;
		}
		/**
		 * Pages hold JsonReportText again, so how deeply they nest depends on the input.
		 */
		private m_2.g_2<JsonReportText> getReportTextReader() {
			if (reportTextReaderCache == null) reportTextReaderCache = settings.H(JsonReportText.class);
			if (reportTextReaderCache == null) {
				throw new f_2("Unable to find reader for " + JsonReportText.class + ". Enable runtime conversion by initializing DslJson with new DslJson<>(Settings.basicSetup())");
			}
			return reportTextReaderCache;
		}

		@Override
		public Object a(m_2 reader, Object target) throws IOException {
			return readObject(reader, (JsonReportText)target);
		}

		public JsonReportText readObject(final m_2 reader, final JsonReportText instance) throws IOException {
			if (reader.u() != '{') throw reader.w("Expecting '{' for object start");
			reader.q();
			readMandatoryFields(reader, instance);
			return instance;
		}

		/**
		 * This is the fast path for text, multisections, buttons in that order. An empty object
		 * leaves the instance unchanged.
		 */
		public void readMandatoryFields(final m_2 reader, final JsonReportText instance) throws IOException {
			if (reader.u() == '}') {
				return;
			}
			if (reader.l() != 453 || !reader.X(textKey)) {
				readRemainingFields(reader, instance, 0);
				return;
			}
			reader.q();
			instance.html = w_2.a.read(reader);

			// The object may end here, and pages and buttons then keep their existing values.
			if (reader.q() == '}') {
				return;
			}
			//expecting another mandatory property
			if (reader.u() != ',') throw reader.w("Expecting ',' for other mandatory properties");
			reader.q();
			if (reader.l() != 1427 || !reader.X(multisectionsKey)) {
				readRemainingFields(reader, instance, 1);
				return;
			}
			reader.q();
			instance.pages = reader.L(getReportTextReader(), emptyReportTextArray);

			if (reader.q() == '}') {
				return;
			}
			//expecting another mandatory property
			if (reader.u() != ',') throw reader.w("Expecting ',' for other mandatory properties");
			reader.q();
			if (reader.l() != 783 || !reader.X(buttonsKey)) {
				readRemainingFields(reader, instance, 2);
				return;
			}
			reader.q();
			instance.buttons = reader.L(getButtonItemReader(), emptyButtonItemArray);

			if (reader.q() == '}') {
				return;
			}
			// Properties after buttons are handled by readRemainingFields.
			if (reader.u() == ',') {
				reader.q();
				final int name = reader.l();
				readRemainingFields(reader, instance, 3);
				return;
			}
			if (reader.u() != '}') throw reader.w("Expecting '}' for object end");
		}

		@Override
		public JsonReportText read(final m_2 reader) throws IOException {
			// When this check succeeds, null is returned without creating an instance.
			if (reader.Y()) return null;
			return readObject(reader, new JsonReportText());
		}
	}
}
