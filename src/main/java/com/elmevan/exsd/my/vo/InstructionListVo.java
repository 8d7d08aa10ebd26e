/*
 * Holds one instruction article as a serializable, read-only value: its id and title for list rows
 * and its content for the detail view.
 */
package com.elmevan.exsd.my.vo;

import java.io.Serializable;

/**
 * 使用说明文章(列表项与详情共用)
 */
public class InstructionListVo implements Serializable {
	/** 文章编号 */
	private int id;
	/** 文章标题 */
	private String articleTitle;
	/** 文章内容(详情) */
	private String articleContent;

	public int getId() {
		return id;
	}

	public String getArticleTitle() {
		return articleTitle;
	}

	public String getArticleContent() {
		return articleContent;
	}
}
