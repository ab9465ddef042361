package com.fentavio.storyly.data.managers.product.feed

/** What a placeholder of a story (@{name}) is filled with. */
internal enum class PlaceholderType {
    Title,
    Image,
    CTA,
    Description,
    Price,
    SalesPrice,
    Discount,
    CTAText,
    Products,
    ProductID,
    ProductGroupID
}

/** A placeholder of a story by its full name (without @{ }). */
internal open class Placeholder(
    val name: String,
    val type: PlaceholderType
)

/** The product image with this index (from 1). */
internal class ImagePlaceholder(
    name: String,
    val index: Int
) : Placeholder(name, PlaceholderType.Image)

/** The ids of several products of the group, from minProducts to maxProducts of them. */
internal class ProductsPlaceholder(
    name: String,
    val minProducts: Int,
    val maxProducts: Int
) : Placeholder(name, PlaceholderType.Products)
