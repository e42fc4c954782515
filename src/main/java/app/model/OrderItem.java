/*
 * Order record read from JSON. The "good" field holds product JSON that is parsed into a new
 * ProductItem on each call, and the title, description and image come from that product. The order
 * date is parsed with java.util.Date.parse, both to format it and to test whether it has passed.
 */
package app.model;

import util.DateFormatter;

import org.json.JSONObject;

public class OrderItem extends JsonModel {
	public OrderItem(String json) {
		super(json);
	}

	public OrderItem(JSONObject json) {
		super(json);
	}

	public ProductItem getGood() {
		return new ProductItem(getString("good"));
	}

	public String getGoodId() {
		return getString("goodid");
	}

	public String formatDate(String format) {
		// An empty or unparseable date makes Date.parse throw IllegalArgumentException, which is
		// not caught here.
		return DateFormatter.format(java.util.Date.parse(getString("date")),
				format);
	}

	public int getQty() {
		// Gives -1 when qty is missing or not a whole number.
		return getInt("qty");
	}

	public Boolean isSpecialA() {
		// A missing goodid gives "", so both id checks return false rather than throwing.
		return getGoodId().equals("a4411af6-1a23-4f3d-9dd9-7b0ed7584dcc");
	}

	public Boolean isSpecialB() {
		return getGoodId().equals("42dbe655-0e10-4574-87fa-f49ee52d9ba1");
	}

	public Boolean isExpired() {
		long date = java.util.Date.parse(getString("date"));
		// True once the current time is later than the parsed date; the same Date.parse exception
		// applies.
		return System.currentTimeMillis() > date;
	}

	public String getTitle() {
		ProductItem good = getGood();
		if (good != null)
			return good.getString("title");
		return "";
	}

	public String getDescription() {
		ProductItem good = getGood();
		if (good != null)
			return good.getString("des");
		return "";
	}
	
	public String getImage() {
		ProductItem good = getGood();
		if (good != null)
			return good.getImageUrl();
		return "";
	}
	
	/**
	 * Passed to parseArray to build one OrderItem for each array element.
	 */
	public static JsonCreator<OrderItem> creator() {
		return new JsonCreator<OrderItem>() {
			@Override
			public OrderItem create(JSONObject jo) {
				return build(jo);
			}

			public OrderItem build(JSONObject jo) {
				return new OrderItem(jo);
			}
		};
	}

}
