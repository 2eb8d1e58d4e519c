package com.zaltavan.zaltavan;

import java.io.IOException;
import java.nio.charset.Charset;

import com.zaltavan.zaltavan.ActivityReportText.JsonButtonItem;

import s0.e_2;
import s0.g_2;
import s0.m_2;
import s0.p_2;
import s0.w_2;

/**
 * Converter for JsonButtonItem. The JSON names differ from the field names: "name" fills label,
 * "name_ext" fills tag, "confirmation_question" fills message, "for_current_selection" fills
 * description, and "button_type" fills type.
 */
public class _ActivityReportText$JsonButtonItem_DslJsonConverter implements e_2 {

	private final static Charset utf8 = Charset.forName("UTF-8");

	@Override
	public void configure(final g_2 settings) {
		Class<ActivityReportText.JsonButtonItem> type = ActivityReportText.JsonButtonItem.class;
		// The same reader instance is registered three times. It holds only final fields, so it
		// keeps no per-document state.
		ButtonItemJsonReader reader = new ButtonItemJsonReader(settings);
		settings.v(type, reader);
		settings.A(type, reader);
		settings.D(type, reader);
	}

	public static final class ButtonItemJsonReader implements u0.o_2, s0.m_2.b_2 {

		private final static byte[] idJson = "\"id\":".getBytes(utf8);
		private final static byte[] idKey = "id".getBytes(utf8);
		private final static byte[] paramJson = ",\"param\":".getBytes(utf8);
		private final static byte[] paramKey = "param".getBytes(utf8);
		private final static byte[] nameJson = ",\"name\":".getBytes(utf8);
		private final static byte[] nameKey = "name".getBytes(utf8);
		private final static byte[] nameExtJson = ",\"name_ext\":".getBytes(utf8);
		private final static byte[] nameExtKey = "name_ext".getBytes(utf8);
		private final static byte[] confirmationQuestionJson = ",\"confirmation_question\":".getBytes(utf8);
		private final static byte[] confirmationQuestionKey = "confirmation_question".getBytes(utf8);
		private final static byte[] forCurrentSelectionJson = ",\"for_current_selection\":".getBytes(utf8);
		private final static byte[] forCurrentSelectionKey = "for_current_selection".getBytes(utf8);
		private final static byte[] buttonTypeJson = ",\"button_type\":".getBytes(utf8);
		private final static byte[] buttonTypeKey = "button_type".getBytes(utf8);

		private final boolean skipNulls;
		private final g_2 settings;

		public ButtonItemJsonReader(final g_2 settings) {
			this.skipNulls = !settings.b;

			this.settings = settings;
		}

		/**
		 * This is the fallback once the fixed key order breaks, and from here keys are accepted in
		 * any order. If a key repeats, the later value overwrites the earlier one. A name that
		 * matches no case goes to the default branch and sets no field.
		 */
		private void readRemainingFields(final m_2 reader, final JsonButtonItem instance, final int mask) throws IOException {
			switch (reader.o()) {
				/*buttonTypeHash*/case 1477279434:{
					reader.q();
					instance.type = p_2.h(reader);
					reader.q();
			 	 } break;
				/*labelHash*/case -1925595674:{
					reader.q();
					instance.label = w_2.a.read(reader);
					reader.q();
			 	 } break;
				/*idHash*/case 926444256:{
					reader.q();
					instance.id = p_2.K.read(reader);
					reader.q();
			 	 } break;
				/*paramHash*/case 1309554226:{
					reader.q();
					instance.param = w_2.a.read(reader);
					reader.q();
			 	 } break;
				/*descriptionHash*/case 246947219:{
					reader.q();
					instance.description = w_2.a.read(reader);
					reader.q();
			 	 } break;
				/*messageHash*/case 1338976633:{
					reader.q();
					instance.message = w_2.a.read(reader);
					reader.q();
			 	 } break;
				/*tagHash*/case -156006506:{
					reader.q();
					instance.tag = w_2.a.read(reader);
					reader.q();
			 	 } break;
				default:
reader.q();
reader.U();
			}
			// Each further property must be preceded by a comma. Anything else ends the loop and
			// must be the closing brace.
			while (reader.u() == ',') {
				reader.q();
				switch(reader.k()){
					/*buttonTypeHash*/case 1477279434:{
						reader.q();
						instance.type = p_2.h(reader);
						reader.q();
					}
					break;
					/*labelHash*/case -1925595674:{
						reader.q();
						instance.label = w_2.a.read(reader);
						reader.q();
					}
					break;
					/*idHash*/case 926444256:{
						reader.q();
						instance.id = p_2.K.read(reader);
						reader.q();
					}
					break;
					/*paramHash*/case 1309554226:{
						reader.q();
						instance.param = w_2.a.read(reader);
						reader.q();
					}
					break;
					/*descriptionHash*/case 246947219:{
						reader.q();
						instance.description = w_2.a.read(reader);
						reader.q();
					}
					break;
					/*messageHash*/case 1338976633:{
						reader.q();
						instance.message = w_2.a.read(reader);
						reader.q();
					}
					break;
					/*tagHash*/case -156006506:{
						reader.q();
						instance.tag = w_2.a.read(reader);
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

		@Override
		public Object a(m_2 reader, Object target) throws IOException {
			return readObject(reader, (JsonButtonItem)target);
		}

		public JsonButtonItem readObject(final m_2 reader, final JsonButtonItem instance) throws IOException {
			if (reader.u() != '{') throw reader.w("Expecting '{' for object start");
			reader.q();
			readMandatoryFields(reader, instance);
			return instance;
		}

		/**
		 * This is the fast path, which expects keys in the order id, param, name, name_ext,
		 * confirmation_question, for_current_selection, button_type. An empty object returns the
		 * instance untouched.
		 */
		public void readMandatoryFields(final m_2 reader, final JsonButtonItem instance) throws IOException {
			if (reader.u() == '}') {
				return;
			}
			// Both checks must pass. Otherwise this key and every later one go to
			// readRemainingFields, which still recognises id.
			if (reader.l() != 205 || !reader.X(idKey)) {
				readRemainingFields(reader, instance, 0);
				return;
			}
			reader.q();
			instance.id = p_2.K.read(reader);

			// The object may end after any property in the sequence. Fields that come later in the
			// sequence then keep whatever the instance already held.
			if (reader.q() == '}') {
				return;
			}
			//expecting another mandatory property
			if (reader.u() != ',') throw reader.w("Expecting ',' for other mandatory properties");
			reader.q();
			if (reader.l() != 529 || !reader.X(paramKey)) {
				readRemainingFields(reader, instance, 1);
				return;
			}
			reader.q();
			instance.param = w_2.a.read(reader);

			if (reader.q() == '}') {
				return;
			}
			//expecting another mandatory property
			if (reader.u() != ',') throw reader.w("Expecting ',' for other mandatory properties");
			reader.q();
			if (reader.l() != 417 || !reader.X(nameKey)) {
				readRemainingFields(reader, instance, 2);
				return;
			}
			reader.q();
			instance.label = w_2.a.read(reader);

			if (reader.q() == '}') {
				return;
			}
			//expecting another mandatory property
			if (reader.u() != ',') throw reader.w("Expecting ',' for other mandatory properties");
			reader.q();
			if (reader.l() != 849 || !reader.X(nameExtKey)) {
				readRemainingFields(reader, instance, 3);
				return;
			}
			reader.q();
			instance.tag = w_2.a.read(reader);

			if (reader.q() == '}') {
				return;
			}
			//expecting another mandatory property
			if (reader.u() != ',') throw reader.w("Expecting ',' for other mandatory properties");
			reader.q();
			if (reader.l() != 2272 || !reader.X(confirmationQuestionKey)) {
				readRemainingFields(reader, instance, 4);
				return;
			}
			reader.q();
			instance.message = w_2.a.read(reader);

			if (reader.q() == '}') {
				return;
			}
			//expecting another mandatory property
			if (reader.u() != ',') throw reader.w("Expecting ',' for other mandatory properties");
			reader.q();
			if (reader.l() != 2254 || !reader.X(forCurrentSelectionKey)) {
				readRemainingFields(reader, instance, 5);
				return;
			}
			reader.q();
			instance.description = w_2.a.read(reader);

			if (reader.q() == '}') {
				return;
			}
			//expecting another mandatory property
			if (reader.u() != ',') throw reader.w("Expecting ',' for other mandatory properties");
			reader.q();
			if (reader.l() != 1213 || !reader.X(buttonTypeKey)) {
				readRemainingFields(reader, instance, 6);
				return;
			}
			reader.q();
			instance.type = p_2.h(reader);

			if (reader.q() == '}') {
				return;
			}
			// Any property after button_type is read by readRemainingFields.
			if (reader.u() == ',') {
				reader.q();
				final int name = reader.l();
				readRemainingFields(reader, instance, 7);
				return;
			}
			if (reader.u() != '}') throw reader.w("Expecting '}' for object end");
		}

		@Override
		public JsonButtonItem read(final m_2 reader) throws IOException {
			// When this check succeeds, null is returned and no instance is created.
			if (reader.Y()) return null;
			return readObject(reader, new JsonButtonItem());
		}
	}
}
