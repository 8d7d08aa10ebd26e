/*
 * Holds the request parameter key names for a commodity's name, type id, price and pictures.
 */
package com.elmevan.exsd.business.keys;

public class CommodityKeys {

    public static String commodityNameKey = "commodityName";
    public static  String commodityTypeIdKey = "commodityTypeId";
    public static  String priceKey = "price";
    public static  String commodityPicturesKey = "commodityPictures";
}
