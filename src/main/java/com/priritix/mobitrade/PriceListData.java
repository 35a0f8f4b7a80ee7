package com.priritix.mobitrade;

/**
 * One row of the price-list catalog; goodstype decides which layout the adapter uses for it.
 */
public class PriceListData {

	String goodsname,goodscode; // Это поля списка,для группы путь,для товара - название
	int goodstype;  // В каком типе папки находимся 0-товар,1-подпапка,2-выше
	double goodscena, goodsostatok;

	PriceListData(String goodsname, String goodscode, int goodstype, double goodscena, double goodsostatok) {
		this.goodsname = goodsname;
		this.goodscode = goodscode;
		this.goodstype = goodstype;
		this.goodscena = goodscena;
		this.goodsostatok = goodsostatok;
	}
}
