/*
 * Holds every province, city and district in three separate lists; a city's parentId matches a
 * province id, and a district's parentId matches a city id.
 */
package com.elmevan.exsd.common.vo;

import java.util.List;

/**
 * All regions, as three flat levels linked by parentId.
 */
public class RegionVo {

    private List<RegionItemVo> province;
    private List<RegionItemVo> city;
    private List<RegionItemVo> district;

    public List<RegionItemVo> getProvince() {
        return province;
    }

    public List<RegionItemVo> getCity() {
        return city;
    }

    public List<RegionItemVo> getDistrict() {
        return district;
    }
}
