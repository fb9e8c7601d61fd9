<?xml version="1.0" encoding="UTF-8"?>
<!-- The summary page as plot data: the number of classes of each project over its snapshots. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/">
    <plot name="Size" width="400" height="300" label-x="Date" label-y="Classes" values="int">
      <xsl:for-each select="/*/project">
        <series name="{@name}">
          <xsl:for-each select="snapshot">
            <entry label="{@label}" date="{date} {time}" value="{@size}"/>
          </xsl:for-each>
        </series>
      </xsl:for-each>
    </plot>
  </xsl:template>
</xsl:stylesheet>
