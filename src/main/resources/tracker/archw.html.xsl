<?xml version="1.0" encoding="UTF-8"?>
<!-- The Architecture: got worse page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:template match="/">
    <html>
      <head><title>Architecture: got worse</title></head>
      <body>
        <h1>Architecture: got worse</h1>
        <xsl:call-template name="links"/>
        <xsl:for-each select="/*/grid-set/*">
          <h2>Diagram <xsl:value-of select="@name"/></h2>
        </xsl:for-each>
        <xsl:if test="not(/*/grid-set)"><p>This project has no architecture diagrams.</p></xsl:if>
        <h2>Violations new or worse since the baseline</h2>
        <xsl:if test="not(/*/baseline)"><p>There is no baseline to compare with.</p></xsl:if>
        <xsl:for-each select="/*[baseline]/violations//diagram">
          <h3><xsl:value-of select="@name"/></h3>
          <table border="1" cellpadding="3">
            <tr><th>Source</th><th>Target</th><th>Weight</th><th>Baseline weight</th></tr>
            <xsl:for-each select="violated-rule">
              <xsl:variable name="was" select="/*/baseline//diagram[@name = current()/../@name]/violated-rule[@source_disp = current()/@source_disp and @target_disp = current()/@target_disp]"/>
              <xsl:if test="not($was) or number($was/@num-violations-weighted) &lt; number(@num-violations-weighted)">
                <tr><td><xsl:value-of select="@source_disp"/></td><td><xsl:value-of select="@target_disp"/></td>
                  <td><xsl:value-of select="@num-violations-weighted"/></td><td><xsl:value-of select="$was/@num-violations-weighted"/></td></tr>
              </xsl:if>
            </xsl:for-each>
          </table>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
