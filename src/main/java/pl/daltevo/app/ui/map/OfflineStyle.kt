package pl.daltevo.app.ui.map

/** Minimalny styl MapLibre dla pobranej mapy pmtiles (schemat OpenMapTiles). */
fun offlineStyleJson(path: String): String = """
{
  "version": 8,
  "sources": {
    "openmaptiles": {"type": "vector", "url": "pmtiles://file://$path"}
  },
  "layers": [
    {"id": "background", "type": "background", "paint": {"background-color": "#f2efe9"}},
    {"id": "landuse", "type": "fill", "source": "openmaptiles", "source-layer": "landuse",
     "paint": {"fill-color": "#e0e8d0", "fill-opacity": 0.6}},
    {"id": "water", "type": "fill", "source": "openmaptiles", "source-layer": "water",
     "paint": {"fill-color": "#a0c8f0"}},
    {"id": "roads", "type": "line", "source": "openmaptiles", "source-layer": "transportation",
     "paint": {"line-color": "#ffffff", "line-width": 1.5}}
  ]
}
"""
