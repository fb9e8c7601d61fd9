/*
 * Builds a layout setup around an OrthogonalLayoutEngine that puts nodes on a grid in
 * NORMAL_TREE_STYLE. N and aA store their value, then push it into each installed stage whose type
 * matches.
 */
package y.c.c;

import app.layout.ah;
import y.layout.router.polyline.a5;

/**
 * Layout setup built around {@link OrthogonalLayoutEngine} with a configurable grid size and edge scale.
 */
public class e_2 extends ah {
  int zV;
  int zT;
  int zW;
  double zU;
  
  public e_2() {
    a(new ah.h());
    OrthogonalLayoutEngine main = new OrthogonalLayoutEngine();
    main.setPlaceNodesOnGrid(true);
    main.setLayoutStyle(OrthogonalLayoutEngine.NORMAL_TREE_STYLE);
    do_(main);
    a(new ah.a());
    a(new ah.g());

    // These calls run after the stages are added, so the type checks in aA and N find them; the
    // defaults are edge scale 1.0 and grid size 20.
    aA(1.0);
    N(20);
  }
  
  public int kI(){
    return zV;
  }
   
  public void N(int gridSize){
    this.zV = gridSize;
    if (f9() instanceof OrthogonalLayoutEngine){
      ((OrthogonalLayoutEngine)f9()).setGridSize(gridSize); 
    }
    if (kH() instanceof ah.a){
      ah.a mouter = (ah.a) kH();
      // With grid size 20, this passes 40 here and 20 on the next line.
      mouter.a().au(2*gridSize);
      mouter.a().av(gridSize);
    }
    if (kF() instanceof ah.e){
      ((ah.e) kF()).for_().a(new a5(0.0, 0.0, gridSize));
    }      
    // Integer division, capped at 20: grid 20 gives 10, and grid 50 gives 20.
    if (kF() instanceof ah.d){
      ((ah.d) kF()).if_().E(Math.min(20,gridSize/2));
    }      
    if (kF() instanceof ah.g){
        ((ah.g) kF()).a(0.125);
    }      
  }
    
  public double kJ(){
    return zU;
  }
  
  public void aA(double edgeScale){
    this.zU = edgeScale;
    if (kH() instanceof ah.a){
      ah.a mouter = (ah.a) kH();
      mouter.a().char_(edgeScale, 1.0);
    }      
    if (kF() instanceof ah.g){
        ((ah.g) kF()).a(0.125);
    }     
  }
}
