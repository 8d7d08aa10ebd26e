/*
 * Lists help articles and, when a row is tapped, fetches that article and shows its title and
 * content in place of the list. The list request uses what code 1 and the article request uses
 * code 3. InstructionHandler sends those codes to onListResult and onArticleResult and turns every
 * other code into a server-error toast. The back button first returns from an article to the list,
 * and finishes the activity only from the list.
 */
package com.elmevan.exsd.my.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.my.adapter.InstructionAdapter;
import com.elmevan.exsd.my.api.UserApi;
import com.elmevan.exsd.my.vo.InstructionListVo;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 使用说明: 文章列表, 点击一行显示该文章的标题和内容
 */
public class InstructionActivity extends BaseActivity {

	private ListView listView;
	private TextView articleTitle;
	private TextView articleContent;
	/**
	 * The backing list is shared with the adapter; it is cleared and refilled in place so the
	 * adapter keeps the same reference.
	 */
	private ArrayList<InstructionListVo> instructions = new ArrayList<>();
	private InstructionAdapter adapter;
	private InstructionHandler handler = new InstructionHandler(this);

	private static class InstructionHandler extends WeakHandler<InstructionActivity> {

		public InstructionHandler(InstructionActivity host) {
			super(host);
		}

		@Override
		public void onMessage(InstructionActivity host, Message msg) {
			switch (msg.what) {
				case 1:
					host.onListResult(msg);
					break;
				case 3:
					host.onArticleResult(msg);
					break;
				default:
					// This branch also covers 2 and 4, the second codes passed with the two
					// requests.
					ToastUtil.show(host, R.string.str_server_error);
					break;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void onListResult(Message msg) {
		BaseVo<ArrayList<InstructionListVo>> vo = (BaseVo<ArrayList<InstructionListVo>>) msg.obj;
		if (vo == null) {
			ToastUtil.show(this, R.string.str_server_error);
		} else if ("10000".equals(vo.getCode()) && vo.getData() != null) {
			instructions.clear();
			instructions.addAll(vo.getData());
			adapter.notifyDataSetChanged();
		} else {
			ToastUtil.show(this, vo.getMsg());
		}
	}

	@SuppressWarnings("unchecked")
	private void onArticleResult(Message msg) {
		BaseVo<InstructionListVo> vo = (BaseVo<InstructionListVo>) msg.obj;
		if (vo == null) {
			ToastUtil.show(this, R.string.str_server_error);
		} else if ("10000".equals(vo.getCode()) && vo.getData() != null) {
			articleTitle.setText(vo.getData().getArticleTitle());
			articleContent.setText(vo.getData().getArticleContent());
			showArticle(true);
		} else {
			ToastUtil.show(this, vo.getMsg());
		}
	}

	private void showArticle(boolean show) {
		listView.setVisibility(show ? View.GONE : View.VISIBLE);
		articleTitle.setVisibility(show ? View.VISIBLE : View.GONE);
		articleContent.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void loadArticle(InstructionListVo item) {
		RequestParams params = new RequestParams(this);
		try {
			// A failed put is only logged, and the request goes out without an id.
			params.put("id", item.getId());
		} catch (Exception e) {
			Logger.debug("InstructionActivity", e.toString());
		}
		UserApi.getInstance().getArticle(handler, params, 3, 4,
				new TypeToken<BaseVo<InstructionListVo>>() {}.getType());
	}

	public void initViews() {
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_my_instruction));
		findViewById(R.id.tv_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is GONE only while an article is showing, so back closes the article
				// before it ever finishes the activity.
				if (listView.getVisibility() == View.GONE) {
					showArticle(false);
				} else {
					finish();
				}
			}
		});
		articleTitle = findViewById(R.id.tv_article_title);
		articleContent = findViewById(R.id.tv_article_content);
		listView = findViewById(R.id.lv_instruction);
		adapter = new InstructionAdapter(this, instructions);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each tap sends a new request; the article appears only when that reply succeeds.
				loadArticle(adapter.getInstruction(position));
			}
		});
	}

	public void initData() {
		UserApi.getInstance().listArticles(handler, new RequestParams(this), 1, 2,
				new TypeToken<BaseVo<ArrayList<InstructionListVo>>>() {}.getType());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instruction);
		// Views and the adapter are set up before the first request, so onListResult always finds
		// the adapter in place.
		initViews();
		initData();
	}
}
