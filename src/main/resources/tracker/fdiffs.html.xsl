<?xml version="1.0" encoding="UTF-8"?>
<!-- The Fat differences page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:template match="/">
    <html>
      <head><title>Fat differences</title></head>
      <body>
        <h1>Fat differences</h1>
        <xsl:call-template name="links"/>
        <xsl:for-each select="/*/snapshots/snapshot">
          <p><xsl:value-of select="@role"/>: <b><xsl:value-of select="@name"/></b> (<xsl:value-of select="translate(@status, '-', ' ')"/>)</p>
        </xsl:for-each>
        <xsl:if test="not(/*/snapshots)"><p>There is no baseline to compare with.</p></xsl:if>
        <xsl:for-each select="/*/xs-summary">
          <table border="1" cellpadding="3">
            <tr><th>Type</th><th>Total</th><th>Introduced</th><th>Increased</th><th>Decreased</th><th>Unchanged</th><th>Cleared</th></tr>
            <xsl:for-each select="type">
              <tr><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="@total"/></td><td><xsl:value-of select="@introduced"/></td>
                <td><xsl:value-of select="@increased"/></td><td><xsl:value-of select="@decreased"/></td><td><xsl:value-of select="@unchanged"/></td><td><xsl:value-of select="@cleared"/></td></tr>
            </xsl:for-each>
          </table>
        </xsl:for-each>
        <xsl:for-each select="/*/offenders">
          <h2>Offenders</h2>
          <table border="1" cellpadding="3">
            <tr><th>Item</th><th>Type</th><th>Fat</th><th>Baseline fat</th><th>Threshold</th></tr>
            <xsl:for-each select="offender">
              <tr><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="@type"/></td><td><xsl:value-of select="metric[@name = 'fat']/@value"/></td>
                <td><xsl:value-of select="metric[@name = 'fat']/@baseline-value"/></td><td><xsl:value-of select="metric[@name = 'fat']/@threshold"/></td></tr>
            </xsl:for-each>
          </table>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
