/*
 * Serializable bean for one page of recommended users: the parent user code, the page's list, and
 * the paging counters page, totalPage and total.
 */
package com.elmevan.exsd.my.vo;

import java.io.Serializable;
import java.util.List;

/**
 * @Description: 我的推荐
 */
public class MyRecommendVo implements Serializable{

	/** 上级代码编号 */
	private String parentUserCode;
	/** 下级列表 */
	private List<MyRecommendInfoVo> list;
	/** 当前页码 */
	private int page;
	/** 总页码 */
	private int totalPage;
	/** 总数 */
	private int total;

	/**
	 * Returns the list as stored. It is null until setList is called, so callers iterating it must
	 * check.
	 */
	public List<MyRecommendInfoVo> getList() {
		return list;
	}

	public void setList(final List<MyRecommendInfoVo> list) {
		this.list = list;
	}

	/**
	 * page, totalPage and total are plain ints and read 0 when unset. Nothing here checks that
	 * page does not exceed totalPage.
	 */
	public int getPage() {
		return page;
	}

	public void setPage(final int page) {
		this.page = page;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(final int totalPage) {
		this.totalPage = totalPage;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(final int total) {
		this.total = total;
	}

	public String getParentUserCode() {
		return parentUserCode;
	}

	public void setParentUserCode(final String parentUserCode) {
		this.parentUserCode = parentUserCode;
	}
}
