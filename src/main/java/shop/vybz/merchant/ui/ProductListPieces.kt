/*
 * Builds the fixed Compose content for the product list screen: the title header, toolbar icons,
 * search-field slots, a stock label and the empty-inventory art with its camera and gallery
 * actions. Entries of type Function2<Composer, Int, Unit> are slot lambdas that the composer
 * invokes with its own arguments. The RowScope entries are content for button slots. Nothing here
 * holds state; every entry reads only MaterialTheme and fixed text at composition time, so any
 * number of screens can share one instance.
 */
package shop.vybz.merchant.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Adding the composable function literals to this object deduplicates the recurring
// lambda from the composition by sharing it between call-sites.
internal object ProductListPieces {

  // Header row: inventory icon with the screen title
  internal val inventoryHeader: Function2<Composer, Int, Unit> = composableLambdaInstance(1842990603, false,
      @Composable {
      // Centering vertically lines up the 26.dp icon and the 20.sp title on their midlines,
      // whichever of the two is taller.
      Row(
        verticalAlignment = Alignment.CenterVertically
      ) {
        // The description is null because the title text beside it already names the header for
        // screen readers.
        Icon(
          Icons.Default.Inventory, null, modifier =
            Modifier.size(26.dp),
          tint = MaterialTheme.colorScheme.primary
        )

        // A fixed 10.dp gap separates the icon from the title.
        Spacer(modifier = Modifier.width(10.dp))
        // The bold 20.sp text is set here directly rather than taken from a typography style.
        Text("Product Inventory", fontSize = 20.sp, fontWeight = FontWeight.Bold)
      }
  }
  ) as Function2<Composer, Int, Unit>

  /**
   * The integer is this lambda's key and must stay unique among these entries. Passing false
   * leaves the lambda untracked, which holds because it captures no values.
   */
  internal val exportIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-1829412679, false,
      @Composable {
      // This icon stands alone, so its content description is the only label a screen reader gets.
      Icon(Icons.Default.FileDownload, "Export catalog to Downloads folder")
  }
  ) as Function2<Composer, Int, Unit>

  /**
   * Like exportIcon, this icon stands alone, so it carries its own description. Its key differs
   * from every other key in this object.
   */
  internal val sortIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-284825549, false,
      @Composable {
      // AutoMirrored flips the sort glyph in right-to-left layouts.
      Icon(Icons.AutoMirrored.Filled.Sort, "Sort products")
  }
  ) as Function2<Composer, Int, Unit>

  // The RowScope entries hold the compiler's own composable lambda: wrapped in a second
  // composableLambdaInstance and cast to Function3, they failed Kotlin's arity check at run time.
  /**
   * The content is built for a RowScope slot, but the scope parameter itself is never used.
   */
  internal val takePhotoButtonContent: @Composable (RowScope) -> Unit =
      @Composable { _: RowScope ->
      Icon(Icons.Default.CameraAlt, null, modifier = Modifier.size(18.dp))
      // The 4.dp gap matches the compact 18.dp icon and 13.sp label used by these three actions.
      Spacer(modifier = Modifier.width(4.dp))
      // The same 13.sp SemiBold label is used by From Gallery. Only Add Product differs, with Bold
      // weight.
      Text("Take Photo", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
  }

  /**
   * This has the same icon, gap and text sizes as takePhotoButtonContent. If one of the three
   * compact actions changes size, change the others to match.
   */
  internal val fromGalleryButtonContent: @Composable (RowScope) -> Unit =
      @Composable { _: RowScope ->
      Icon(Icons.Default.PhotoLibrary, null, modifier = Modifier.size(18.dp))
      // The same 4.dp gap as the other compact actions.
      Spacer(modifier = Modifier.width(4.dp))
      // The label weight matches Take Photo.
      Text("From Gallery", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
  }

  /**
   * Bold weight sets this action apart from its SemiBold siblings.
   */
  internal val addProductButtonContent: @Composable (RowScope) -> Unit =
      @Composable { _: RowScope ->
      Icon(Icons.Default.Add, null, modifier = Modifier.size(18.dp))
      // The same gap as the two compact media actions.
      Spacer(modifier = Modifier.width(4.dp))
      // The icon and text sizes stay at 18.dp and 13.sp, so this button lines up with the other
      // two.
      Text("Add Product", fontSize = 13.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * This is an unstyled Text, so it takes the text style that the host slot provides.
   */
  internal val searchPlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(-478310359, false,
      @Composable {
      // The text lists the fields a shopper might search by. The matching itself happens wherever
      // the query is filtered.
      Text("Search by name, SKU, category...")
  }
  ) as Function2<Composer, Int, Unit>

  /**
   * The key is unique like the others, and no values are captured.
   */
  internal val searchIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(92918984, false,
      @Composable {
      // A null description marks the icon as decorative, so screen readers skip it.
      Icon(Icons.Default.Search, null)
  }
  ) as Function2<Composer, Int, Unit>

  /**
   * An icon-only entry with a distinct key.
   */
  internal val clearSearchIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-872091025, false,
      @Composable {
      // This clear action is icon-only, so it carries its own description, unlike the decorative
      // search icon.
      Icon(Icons.Default.Clear, "Clear search")
  }
  ) as Function2<Composer, Int, Unit>

  /**
   * A plain label that inherits its style from the slot it fills.
   */
  internal val inStockLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(1466111238, false,
      @Composable {
      // No count is shown here. The text is fixed.
      Text("In Stock")
  }
  ) as Function2<Composer, Int, Unit>

  /**
   * The onSurfaceVariant tint matches the tint the product card uses for its no-cover placeholder
   * icon.
   */
  internal val emptyInventoryIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(1933467908, false,
      @Composable {
      // Padding comes before fillMaxSize, so the icon fills the space that remains after a 20.dp
      // inset on every side.
      Icon(Icons.Default.Inventory2, null, modifier = Modifier.padding(20.dp).fillMaxSize(),
          tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }
  ) as Function2<Composer, Int, Unit>

  /**
   * These are the same camera and gallery actions as above, at default icon and text size with a
   * wider 6.dp gap.
   */
  internal val emptyTakePhotoButtonContent: @Composable (RowScope) -> Unit =
      @Composable { _: RowScope ->
      Icon(Icons.Default.CameraAlt, null)
      // The gap is 6.dp here against 4.dp in the compact versions, because the icon and text are
      // at default size.
      Spacer(modifier = Modifier.width(6.dp))
      // With no fontSize, the label takes the button's text style, so it renders larger than the
      // 13.sp compact labels.
      Text("Take Photo")
  }

  /**
   * This mirrors emptyTakePhotoButtonContent with the gallery icon and label. Keep the two in
   * step.
   */
  internal val emptyFromGalleryButtonContent: @Composable (RowScope) -> Unit =
      @Composable { _: RowScope ->
      Icon(Icons.Default.PhotoLibrary, null)
      // The same 6.dp gap as the empty-state camera action.
      Spacer(modifier = Modifier.width(6.dp))
      // The label uses the default style from the button slot.
      Text("From Gallery")
  }
}
