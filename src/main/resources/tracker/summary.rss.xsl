<?xml version="1.0" encoding="UTF-8"?>
<!-- The summary page as an RSS channel: an item per snapshot. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/">
    <rss version="2.0">
      <channel>
        <title>Snapshots</title>
        <link>summary.html</link>
        <description>The snapshots of the repository</description>
        <xsl:for-each select="/*/project/snapshot">
          <item>
            <title><xsl:value-of select="concat(../@name, ' ', @label)"/></title>
            <link>summary.html?project=<xsl:value-of select="../@name"/>&amp;snapshot=<xsl:value-of select="@label"/></link>
            <description><xsl:value-of select="concat(@size, ' classes, ', date, ' ', time)"/></description>
            <guid isPermaLink="false"><xsl:value-of select="concat(../@name, '/', @location)"/></guid>
          </item>
        </xsl:for-each>
      </channel>
    </rss>
  </xsl:template>
</xsl:stylesheet>
