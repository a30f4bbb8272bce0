/*
 * A list of products looked up by code; findByCode returns the first product whose code equals the
 * given one, or null.
 */
package app.catalog;

import java.util.ArrayList;

public class ProductList extends ArrayList<Product> {

	private static final long serialVersionUID = 1186855884090200591L;
	public ProductList updatable;

	public Product findByCode(String code) {
		for (Product product : this) {
			if (product.code.compareTo(code) == 0)
				return product;
		}
		return null;
	}

	public ProductList() {
		super();
	}

	public ProductList(int size) {
		super(size);
	}

}
