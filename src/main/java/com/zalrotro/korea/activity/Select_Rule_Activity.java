/*
 * Lets the player switch six game rules on or off, stored in GamePrefs as a string of digits.
 * loadRules parses the first six characters into ruleStates and pairs them with names from a
 * string-array resource. It turns each pair into a Rule in the list that the adapter shows. A tap
 * flips one entry of ruleStates and rebuilds the whole list from the arrays. OK writes the states
 * back and returns RESULT_OK, while back leaves the saved string untouched.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.prefs.GamePrefs;

import java.util.ArrayList;

public class Select_Rule_Activity extends Activity {
	protected Context context;

	private ListView ruleList;
	/**
	 * The adapter receives this same ArrayList, so clearing or adding here followed by
	 * notifyDataSetChanged redraws the list.
	 */
	private RuleAdapter adapter;
	private ArrayList<Rule> rules;

	/**
	 * Reads count, items and positions from its own reference to the shared list.
	 */
	public class RuleAdapter extends ArrayAdapter {
		private int                 layoutResId;
		private Context             context;
		private LayoutInflater      inflater;

		private ArrayList<Rule>     rules;

		public RuleAdapter(Context _context, int _layoutResId, ArrayList<Rule> _rules) {
			super(_context, _layoutResId, _rules);

			context = _context;
			layoutResId = _layoutResId;
			rules = _rules;

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Rule does not override equals, so this matches by identity and returns -1 for a Rule not
		 * in the list.
		 */
		public int indexOfRule (Rule _rule) {
			return rules.lastIndexOf(_rule);
		}

		public Rule getRule(int _position) {
			return rules.get(_position);
		}

		@Override
		public int getCount() {
			return rules.size();
		}

		@Override
		public Object getItem(int _position) {
			return getRule(_position);
		}

		@Override
		public int getPosition(Object _item) {
			return indexOfRule((Rule) _item);
		}

		/**
		 * Reuses a recycled row when given one. The row layout must contain the rule text and
		 * rule_check ids.
		 */
		@SuppressWarnings({"ConstantConditions"})
		@Override
		public View getView(int _position, View _convertView, ViewGroup _parent) {
			View view = _convertView;

			if (view == null) {
				view = inflater.inflate(layoutResId, null);
			}

			Rule rule = getRule(_position);

			if (rule != null) {
				TextView textView = (TextView) view.findViewById(R.id.rule);
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.rule_check);

				textView.setText(rule.getName());
				checkBox.setChecked(rule.isChecked());
			}

			return view;
		}
	}

	/**
	 * A Rule is never modified; toggling creates new Rule objects from ruleStates instead.
	 */
	public class Rule {
		private String name;
		private boolean checked;

		public Rule (String _name, boolean _checked) {
			name = _name;
			checked = _checked;
		}

		public boolean isChecked() {
			return checked;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * ruleStates is the source of truth. A 1 becomes 0 and any other value becomes 1. The tapped
	 * checkbox is updated at once, and then the list is rebuilt so recycled rows show the new
	 * state.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> _parent, View _view, int _position, long _id) {
			int ruleState = ruleStates[_position];

			CheckBox checkBox = (CheckBox) _view.findViewById(R.id.rule_check);
			if (ruleState == 1) {
				checkBox.setChecked(false);
				ruleStates[_position] = 0;
			}
			else {
				checkBox.setChecked(true);
				ruleStates[_position] = 1;
			}

			ruleList = null;
			rules.clear();

			for (int i=0; i<ruleCount; i++) {
				rules.add(new Rule(ruleNames[i], ruleStates[i] == 1));
			}

			adapter.notifyDataSetChanged();
		}
	};

	private String ruleNames[] = new String[6];
	private int    ruleStates[] = new int[6];
	private int ruleCount = 6;

	/**
	 * Example: a saved "10100100" gives states 1,0,1,0,0,1. If the string is shorter, null or
	 * holds a non-digit, parsing stops at that point. For "10" the states become 1,0,0,0,0,0, and
	 * rule 0 is then forced on.
	 */
	private void loadRules () {
		String savedStates = GamePrefs.getGameRule();

		try {
			int start = 0;

			for ( int i=start; i<ruleCount; i++ ) {
				String ruleState = savedStates.substring(i, i + 1);
				ruleStates[i] = Integer.valueOf(ruleState);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			ruleStates[0] = 1;
		}

		ruleNames = getResources().getStringArray(R.array.gamerule_list);

		for (int i=0; i<ruleCount; i++) {
			rules.add(new Rule(ruleNames[i], ruleStates[i] == 1));
		}

		// Rules are added only after both arrays are ready, and this refreshes the list once.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// No setResult here, so the caller gets RESULT_CANCELED and the preference stays
		// unchanged.
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_down,R.anim.slide_out_up);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
		localLayoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		localLayoutParams.dimAmount = 0.5f;
		getWindow().setAttributes(localLayoutParams);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_rule_activity);
		overridePendingTransition(R.anim.slide_in_down,R.anim.slide_out_up);

		// Initialize Basics
		context = this;

		// Initialize UI
		ruleList = (ListView) findViewById(R.id.lv_dicionary);

		rules = new ArrayList<>();
		// Must be created before loadRules, which adds to rules and notifies this adapter.
		adapter = new RuleAdapter(getApplicationContext(), R.layout.select_rule_item, rules);
		ruleList.setAdapter(adapter);
		ruleList.setOnItemClickListener(itemClickListener);

		this.loadRules();

		ImageButton okBtn = (ImageButton) findViewById(R.id.ib_ok);

		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(Activity.RESULT_OK);

				// States [1,0,1,0,0,1] become "101001" plus "00", so "10100100" is saved.
				// loadRules reads only the first six characters back.
				String states = "";
				for (int i=0; i<ruleCount; i++) {
					states += String.valueOf(ruleStates[i]).trim();
				}

				GamePrefs.setGameRule(states + "00");
				finish();
				overridePendingTransition(R.anim.slide_in_down,R.anim.slide_out_up);
			}
		});
	}

	@Override
	public boolean onKeyDown(int _keyCode, KeyEvent _event) {

		// The back key closes the screen without saving, just as onBackPressed does.
		if(_keyCode == KeyEvent.KEYCODE_BACK){
			this.finish();
		}

		return super.onKeyDown(_keyCode, _event);
	}
}
