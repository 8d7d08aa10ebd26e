/*
 * Groups flat province, city and district lists into a three-level tree by matching each child's
 * parent id to its parent's id.
 */
package com.elmevan.exsd.business.activity.category;

import android.content.Context;

import com.elmevan.exsd.common.vo.RegionItemVo;
import com.elmevan.exsd.common.vo.RegionVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 省市区-树构建工具类
 */
public class RegionTreeBuilder {

    public RegionTreeBuilder(Context context) {
    }

    /**
     * Fills three parallel lists. cityList[i] holds the cities of provinceList[i], and
     * areaList[i][j] holds the districts of cityList[i][j].
     */
    public void buildRegionTree(RegionVo regionVo, ArrayList<RegionItemVo> provinceList, ArrayList<ArrayList<RegionItemVo>> cityList, ArrayList<ArrayList<ArrayList<RegionItemVo>>> areaList) {

        // The output lists are appended to and never cleared, so callers should pass them empty to
        // keep indexes aligned. Each province scans every city, and each matched city scans every
        // district. A city with no districts still gets an empty list, and a province with no
        // cities gets empty city and area lists, so the three lists stay index-aligned in input
        // order.
        List<RegionItemVo> pList = regionVo.getProvince();
        List<RegionItemVo> cList = regionVo.getCity();
        List<RegionItemVo> aList = regionVo.getDistrict();

        for (RegionItemVo prov : pList) {
            provinceList.add(prov);
            ArrayList<RegionItemVo> city = new ArrayList<>();
            ArrayList<ArrayList<RegionItemVo>> area = new ArrayList<ArrayList<RegionItemVo>>();
            for (RegionItemVo c : cList) {
                if (prov.getId() == c.getParentId()) {
                    city.add(c);
                    ArrayList<RegionItemVo> ar = new ArrayList<>();
                    for (RegionItemVo in : aList) {
                        if (c.getId() == in.getParentId()) {
                            ar.add(in);
                        }
                    }
                    area.add(ar);
                }
            }
            cityList.add(city);
            areaList.add(area);
        }
    }

}
